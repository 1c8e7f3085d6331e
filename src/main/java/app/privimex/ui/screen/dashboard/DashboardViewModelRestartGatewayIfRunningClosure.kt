/*
 * Restarts the gateway service after a configurable wait, as a suspend function value over a
 * coroutine scope.
 */
package app.privimex.ui.screen.dashboard

import android.app.Application
import app.privimex.service.GatewayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits [delayMs] then restarts the gateway service.
 */
class DashboardViewModelRestartGatewayIfRunningClosure(
    private val delayMs: Long,
    private val viewModel: DashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Cancelling the calling coroutine during this wait skips the restart.
        delay(delayMs)
        GatewayService.restart(viewModel.getApplication<Application>(), false)
    }
}
