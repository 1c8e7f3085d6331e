/*
 * Records the current wall-clock time as the last app open, then schedules the reengagement
 * notification worker for this app.
 */
package app.privimex

import app.privimex.receiver.ReengagementNotificationWorker
import kotlinx.coroutines.CoroutineScope

internal class PriviMexAppOnCreateOnActivityResumedClosure(
    private val app: PriviMexApp,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        app.preferencesManager.setLastAppOpenedAt(System.currentTimeMillis())
        ReengagementNotificationWorker.schedule(app)
    }
}
