package app.privimex.proot

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope

/** Forwards Hermes WebUI output to the log and marks it running once its startup output appears. */
internal class ProcessManagerStartHermesWebUiReadOutputClosure(
    private val proc: Process,
    private val manager: ProcessManager
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val reader = BufferedReader(InputStreamReader(proc.inputStream))
            var line = reader.readLine()
            while (line != null) {
                manager.addLog("[hermes] $line")
                if (!manager._hermesWebUiRunning.value && (
                    line.contains("/health", ignoreCase = true) ||
                    line.contains("http://127.0.0.1:${manager.activeHermesWebUiPort}", ignoreCase = true) ||
                    line.contains("HTTP server", ignoreCase = true)
                )) {
                    manager._hermesWebUiStarting.value = false
                    manager._hermesWebUiRunning.value = true
                    manager.analytics.logEvent("hermes_webui_start_success")
                }
                line = reader.readLine()
            }
        } catch (_: Exception) { }
    }
}
