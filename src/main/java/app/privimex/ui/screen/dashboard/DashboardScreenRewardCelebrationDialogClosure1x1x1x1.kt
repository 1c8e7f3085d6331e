package app.privimex.ui.screen.dashboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DashboardScreenRewardCelebrationDialogClosure1x1x1x1(
    private val onDismiss: () -> Unit
) {
    // Short pause before dismissing the dialog
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(120L)
        onDismiss()
    }
}
