/*
 * Orders gateway actions against the previous action job before running the given block on the IO
 * dispatcher. A stop cancels its predecessor and launches a follow-up in serviceScope that waits
 * for the predecessor and then calls service.pm.stopAll(). Other actions wait for a predecessor
 * stop or cancel any other predecessor. The action token gates every step, so only a still-current
 * action runs its work or clears actionJobType.
 */
package app.privimex.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class GatewayServiceRunActionClosure(
    private val actionType: GatewayService.GatewayActionType,
    private val previousAction: Job?,
    private val actionToken: Long,
    private val service: GatewayService,
    private val previousActionType: GatewayService.GatewayActionType?,
    private val block: suspend (actionToken: Long, startId: Int) -> Unit,
    private val startId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A stop does not wait for its predecessor here, because the join happens in a
            // separate coroutine, so this action goes straight on to its block.
            if (actionType == GatewayService.GatewayActionType.STOP) {
                previousAction?.cancel()
                // Stop everything once the cancelled predecessor has finished.
                previousAction?.let { predecessor ->
                    service.serviceScope.launch {
                        try {
                            predecessor.join()
                        } catch (_: CancellationException) {
                            // Cancelled predecessor; the stop still runs.
                        }
                        withContext(Dispatchers.IO) {
                            // If a newer action arrived while the predecessor was finishing, this
                            // token is stale and the deferred stop is dropped.
                            if (!service.isActionCurrent(actionToken)) return@withContext
                            service.setDesiredRunningAndWatchdog(false, actionToken)
                            service.pm.stopAll()
                        }
                    }
                }
            } else if (previousActionType == GatewayService.GatewayActionType.STOP) {
                // Let an already-started stop finish before running this action.
                previousAction?.join()
            } else {
                // Cancel the previous action and wait for it to end.
                previousAction?.cancelAndJoin()
            }
            // The token is checked again because another action may have replaced this one while
            // it waited on the predecessor.
            withContext(Dispatchers.IO) {
                if (!service.isActionCurrent(actionToken)) return@withContext
                block(actionToken, startId)
            }
        } finally {
            // Clearing only while current stops an older action that finishes late from wiping a
            // newer action's type. This runs even on cancellation or failure.
            if (service.isActionCurrent(actionToken)) service.actionJobType = null
        }
    }
}
