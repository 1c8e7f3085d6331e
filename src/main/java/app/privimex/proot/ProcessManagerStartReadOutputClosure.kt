/*
 * Hands the process held in the shared reference to readProcessOutput, so the reference must be
 * set before this runs.
 */
package app.privimex.proot

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerStartReadOutputClosure(
    private val processManager: ProcessManager,
    private val launchedProcess: AtomicReference<Process?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        processManager.readProcessOutput(launchedProcess.get()!!)
    }
}
