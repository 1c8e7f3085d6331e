/*
 * Suspends until the wrapped job finishes for any reason, then returns true; the scope argument
 * goes unused.
 */
package app.privimex.proot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ProcessManagerStartCodexWebLocalAwaitLatestUpdateClosure(
    private val latestUpdateJob: Job
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        latestUpdateJob.join()
        return true
    }
}
