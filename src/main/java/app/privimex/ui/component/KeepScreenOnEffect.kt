package app.privimex.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView

/**
 * Keeps the screen on while [enabled] is true and this effect is in the composition,
 * restoring the view's previous setting when it leaves.
 */
@Composable
fun KeepScreenOnEffect(enabled: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, enabled) {
        // Turning enabled off restarts the effect, so the earlier onDispose has already restored
        // the flag.
        if (!enabled) return@DisposableEffect onDispose {}

        // Restoring this rather than false keeps a flag set elsewhere.
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = true

        onDispose {
            view.keepScreenOn = previousKeepScreenOn
        }
    }
}
