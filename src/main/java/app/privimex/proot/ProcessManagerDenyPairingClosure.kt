/*
 * Denies a pending pairing request by passing the normalized channel and code to the node script
 * held by ProcessManager, run in proot with a 120-second limit. Validation matches the approve
 * path, so both accept and reject the same inputs. Every failure logs a reason and returns false.
 */
package app.privimex.proot

import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerDenyPairingClosure(
    private val channel: String,
    private val code: String,
    private val processManager: ProcessManager,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return try {
            val safeChannel = channel.trim().lowercase()
            val safeCode = code.trim().uppercase()
            if (!Regex("^[a-z][a-z0-9_-]{0,63}$").matches(safeChannel)) {
                processManager.addLog("[PriviMex] Pairing deny failed: invalid channel")
                return false
            }
            // After uppercasing, a code must be 4 to 32 letters, digits or hyphens, so "ab-12"
            // becomes "AB-12" and passes.
            if (!Regex("^[A-Z0-9-]{4,32}$").matches(safeCode)) {
                processManager.addLog("[PriviMex] Pairing deny failed: invalid code")
                return false
            }

            // Deny runs a node script against the OpenClaw pairing store.
            val command =
                "export NODE_OPTIONS='--require /root/.openclaw-patch.js' && " +
                    "node --input-type=module -e '${processManager.escapeSingleQuotedShell(processManager.openClawPairingDenyScript)}' " +
                    "'${processManager.escapeSingleQuotedShell(safeChannel)}' '${processManager.escapeSingleQuotedShell(safeCode)}' 2>&1"

            // A null result returns false without a log line. A timeout counts as failure whatever
            // the exit code is.
            val result = processManager.prootManager.executeWithResult(command, 120_000L, processManager.buildOpenClawCliEnv()) ?: return false
            if (result.timedOut || result.exitCode != 0) {
                val details = result.output.lineSequence().lastOrNull { it.isNotBlank() } ?: "exit=${result.exitCode}"
                processManager.addLog("[PriviMex] Pairing deny failed: $details")
                return false
            }
            processManager.addLog("[PriviMex] Pairing denied via OpenClaw store lock: $safeChannel $safeCode")
            true
        } catch (e: Exception) {
            processManager.addLog("[PriviMex] Pairing deny failed: ${e.message}")
            false
        }
    }
}
