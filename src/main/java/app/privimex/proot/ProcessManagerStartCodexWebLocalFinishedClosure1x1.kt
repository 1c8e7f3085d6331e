package app.privimex.proot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ProcessManagerStartCodexWebLocalFinishedClosure1x1(
    private val latestUpdateJob: Job
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        latestUpdateJob.join()
        return true
    }
}
