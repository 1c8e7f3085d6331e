package app.privimex.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Supplies a single Close button for a dialog. Pressing it only calls onDismiss, so closing the
 * dialog is left to the caller.
 */
internal class SettingsScreenGptSubscriptionDialogClosure(
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(onClick = onDismiss, content = { Text("Close") })
    }
}
