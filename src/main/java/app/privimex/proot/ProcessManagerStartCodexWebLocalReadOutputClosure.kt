/*
 * Streams the codex-web-local output into the log with a prefix and sets its state flags from the
 * text. The first line containing a localhost URL switches the state from starting to running and
 * records a success event. Lines about login raise the needs-auth flag.
 */
package app.privimex.proot

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerStartCodexWebLocalReadOutputClosure(
    private val proc: Process,
    private val processManager: ProcessManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val reader = BufferedReader(InputStreamReader(proc.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                val raw = line ?: continue
                processManager.addLog("[codex-web-local] $raw")

                // Checking the running flag first stops the success event from firing again for
                // later localhost lines.
                if (!processManager._codexWebLocalRunning.value && raw.contains("http://localhost:")) {
                    processManager._codexWebLocalStarting.value = false
                    processManager._codexWebLocalRunning.value = true
                    processManager.analytics.logEvent("codex_start_success")
                }
                if (raw.contains("not logged in", true) || raw.contains("Starting `codex login`", true)) {
                    processManager._codexNeedsAuth.value = true
                }
            }
        } catch (_: Exception) {
        }
    }
}
