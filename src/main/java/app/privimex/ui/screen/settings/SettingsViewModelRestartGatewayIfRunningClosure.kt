/*
 * Waits delayMs, then has GatewayService restart using the view model's Application context.
 */
package app.privimex.ui.screen.settings

import android.app.Application

import app.privimex.service.GatewayService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SettingsViewModelRestartGatewayIfRunningClosure(
    private val delayMs: Long,
    private val viewModel: SettingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay suspends without blocking. If the coroutine is cancelled during the wait, the
        // restart call is never reached.
        delay(delayMs)
        GatewayService.restart(viewModel.getApplication<Application>(), false)
    }
}
