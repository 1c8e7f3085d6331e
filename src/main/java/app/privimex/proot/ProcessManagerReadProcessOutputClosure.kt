/*
 * Reads a process's standard output line by line until the stream ends, handing each line to
 * ProcessManager. A read error ends the loop without logging.
 */
package app.privimex.proot

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerReadProcessOutputClosure(
    private val process: Process,
    private val processManager: ProcessManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    processManager.addLog(line)
                    // Each line reaches the log before parseLogLine sees it.
                    processManager.parseLogLine(line)
                    line = reader.readLine()
                }
            }
        } catch (e: Exception) {
        }
    }
}
