/*
 * Picks what MainActivity shows: the loading view while the startup bundle check runs or the saved
 * flags are still unread, and the navigation graph once all are known. Each recomposition first
 * checks the phase and the two preference flows, so the loading branch returns before any
 * navigation state is created. Once past that gate, an incoming auth callback URI is copied into
 * local state and handed back to the activity. Finishing or skipping onboarding writes the flag
 * that the same flow then reports back.
 */
package app.privimex

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.compose.rememberNavController
import app.privimex.ui.navigation.PriviMexNavGraph
import app.privimex.ui.theme.PriviMexTheme
import kotlinx.coroutines.launch

/**
 * Root of MainActivity's content: the loading view while the startup bundle check runs, then the
 * navigation graph at the screen the saved setup and onboarding state call for.
 */
@Composable
internal fun AppNavigationRoot(
    phase: StartupBundleUpdateStatus,
    loadingStatus: String,
    loadingProgress: Float,
    loadingView: View,
    callbackUri: Uri?,
    onCallbackConsumed: () -> Unit,
    onGoToSettings: () -> Unit,
    app: PriviMexApp,
) {
    val prefs = app.preferencesManager
    // A null initial value means the stored flag has not been read yet, which keeps the loading
    // view up rather than briefly routing to the wrong start screen.
    val setupCompleted by prefs.isSetupComplete.collectAsState(initial = null)
    val onboardingCompleted by prefs.isOnboardingComplete.collectAsState(initial = null)

    // The graph is built only when the phase is DONE and both flags have emitted a real true or
    // false.
    if (phase != StartupBundleUpdateStatus.DONE || setupCompleted == null || onboardingCompleted == null) {
        // The factory detaches the shared view from any earlier parent, since a View can have only
        // one parent and adding it again would throw. The update block runs on each recomposition;
        // for example, progress 0.437 becomes 43, shown as "43%" only while UPDATING, with the bar
        // set to 43.
        AndroidView(
            factory = {
                (loadingView.parent as? ViewGroup)?.removeView(loadingView)
                loadingView
            },
            modifier = Modifier.fillMaxSize().background(Color(0xFF020617)),
            update = { view ->
                val percent = (loadingProgress.coerceIn(0f, 1f) * 100).toInt()
                view.findViewById<TextView>(R.id.statusText)?.text = loadingStatus
                view.findViewById<TextView>(R.id.statusPercent)?.text =
                    if (phase == StartupBundleUpdateStatus.UPDATING) "$percent%" else ""
                view.findViewById<ProgressBar>(R.id.progressBar)?.progress = percent
            },
        )
        // Returning here keeps the remember and LaunchedEffect calls below out of composition
        // until startup is finished.
        return
    }

    // Hold the auth redirect for onboarding and clear it in the activity.
    var authCallbackUri by remember { mutableStateOf<Uri?>(null) }
    // Keyed on the incoming URI, so each new callback is copied once and onCallbackConsumed tells
    // the activity to drop it. The local copy survives after the parameter goes back to null.
    LaunchedEffect(callbackUri) {
        if (callbackUri != null) {
            authCallbackUri = callbackUri
            onCallbackConsumed()
        }
    }
    val scope = rememberCoroutineScope()
    // Launched in the composition's scope, so the write is cancelled if this root leaves
    // composition. Completing and skipping onboarding both set the same flag.
    val finishOnboarding: () -> Unit = { scope.launch { prefs.setOnboardingComplete(true) } }

    PriviMexTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            PriviMexNavGraph(
                navController = rememberNavController(),
                setupCompleted = setupCompleted == true,
                onboardingCompleted = onboardingCompleted == true,
                authCallbackUri = authCallbackUri,
                onOnboardingCompleted = finishOnboarding,
                onOnboardingSkipped = finishOnboarding,
            )
        }
    }
}
