/*
 * Waits a fixed 120 milliseconds in the calling coroutine, then runs the supplied dismiss callback
 * exactly once.
 */
package app.privimex.ui.screen.dashboard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DashboardScreenRewardCelebrationDismissClosure(
    private val onDismiss: () -> Unit
) {
    // Short pause before dismissing the dialog
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(120L)
        onDismiss()
    }
}
