/*
 * Blocks until the process held in the shared reference exits, then returns its exit code. The
 * reference must be set before this runs.
 */
package app.privimex.proot

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerStartExitCodeClosure(
    private val launchedProcess: AtomicReference<Process?>,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        return launchedProcess.get()!!.waitFor()
    }
}
