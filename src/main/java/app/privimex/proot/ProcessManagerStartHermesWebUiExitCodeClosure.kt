/*
 * Blocks the current thread, not just the coroutine, until the process ends; returns its exit
 * code.
 */
package app.privimex.proot

import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerStartHermesWebUiExitCodeClosure(
    private val proc: Process
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        return proc.waitFor()
    }
}
