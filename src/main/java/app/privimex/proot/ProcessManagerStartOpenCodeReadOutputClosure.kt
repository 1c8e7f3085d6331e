/*
 * Runs a blocking read loop over the process's standard output until end of stream; any exception
 * ends the loop without being reported.
 */
package app.privimex.proot

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope

/** Forwards OpenCode output to the log and marks it running once it reports a listening address. */
internal class ProcessManagerStartOpenCodeReadOutputClosure(
    private val proc: Process,
    private val manager: ProcessManager
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val reader = BufferedReader(InputStreamReader(proc.inputStream))
            var line = reader.readLine()
            while (line != null) {
                manager.addLog("[opencode] $line")
                // Only the first matching line changes state, because once the running flag is
                // true later lines are only logged; matching is a plain substring test, so any
                // line containing "listening" counts.
                if (!manager._openCodeRunning.value && (
                    line.contains("http://localhost:") || line.contains("http://0.0.0.0:") ||
                    line.contains("http://127.0.0.1:") || line.contains("listening")
                )) {
                    manager._openCodeStarting.value = false
                    manager._openCodeRunning.value = true
                    manager.analytics.logEvent("opencode_start_success")
                }
                line = reader.readLine()
            }
        } catch (_: Exception) { }
    }
}
