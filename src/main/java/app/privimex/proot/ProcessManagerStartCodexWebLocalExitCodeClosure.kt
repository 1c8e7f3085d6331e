/*
 * Blocks the calling coroutine's thread until the process ends, then returns its exit code.
 */
package app.privimex.proot

import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerStartCodexWebLocalExitCodeClosure(
    private val proc: Process
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        return proc.waitFor()
    }
}
