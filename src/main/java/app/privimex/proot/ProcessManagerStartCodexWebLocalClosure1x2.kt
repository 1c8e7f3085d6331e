package app.privimex.proot

import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerStartCodexWebLocalClosure1x2(
    private val proc: Process
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        val exitCode = proc.waitFor()
        return exitCode
    }
}
