/*
 * Every second while the scope is active, writes the whole seconds elapsed since startTime into
 * the gateway state's uptime field.
 */
package app.privimex.proot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal class ProcessManagerStartUptimeTickerClosure(
    private val processManager: ProcessManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(1000L)
            // Integer division truncates, so 2,999 ms counts as 2 seconds.
            val uptime = (System.currentTimeMillis() - processManager.startTime) / 1000
            processManager._gatewayState.update { it.copy(uptime = uptime) }
        }
    }
}
