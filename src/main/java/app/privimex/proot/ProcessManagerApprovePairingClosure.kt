/*
 * Approves a pending pairing request. The channel and code are normalized and checked against
 * patterns, then the OpenClaw CLI runs inside proot with a 120-second limit. Every outcome is
 * logged through ProcessManager and returned as a Boolean, and exceptions become false.
 */
package app.privimex.proot

import kotlinx.coroutines.CoroutineScope

internal class ProcessManagerApprovePairingClosure(
    private val channel: String,
    private val code: String,
    private val processManager: ProcessManager,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return try {
            val safeChannel = channel.trim().lowercase()
            val safeCode = code.trim().uppercase()
            // The check runs after trimming and lowercasing, so " Telegram " passes as "telegram".
            // A channel must start with a letter and be 1 to 64 characters long.
            if (!Regex("^[a-z][a-z0-9_-]{0,63}$").matches(safeChannel)) {
                processManager.addLog("[PriviMex] Pairing approve failed: invalid channel")
                return false
            }
            if (!Regex("^[A-Z0-9-]{4,32}$").matches(safeCode)) {
                processManager.addLog("[PriviMex] Pairing approve failed: invalid code")
                return false
            }

            // The positional-argument form is tried first. If it exits non-zero, || retries with
            // the --channel/--code flag form. 2>&1 sends stderr into the captured output.
            val command =
                "export NODE_OPTIONS='--require /root/.openclaw-patch.js' && " +
                    "(openclaw pairing approve '${processManager.escapeSingleQuotedShell(safeChannel)}' '${processManager.escapeSingleQuotedShell(safeCode)}' 2>&1 || " +
                    "openclaw pairing approve --channel '${processManager.escapeSingleQuotedShell(safeChannel)}' --code '${processManager.escapeSingleQuotedShell(safeCode)}' 2>&1)"

            val result = processManager.prootManager.executeWithResult(command, 120_000L, processManager.buildOpenClawCliEnv()) ?: return false
            val success = !result.timedOut && result.exitCode == 0
            if (success) {
                processManager.addLog("[PriviMex] Pairing approved via OpenClaw CLI: $safeChannel $safeCode")
            } else {
                // Only the last non-blank output line is logged. Empty output falls back to the
                // exit code, for example "exit=1".
                val details = result.output.lineSequence().lastOrNull { it.isNotBlank() } ?: "exit=${result.exitCode}"
                processManager.addLog("[PriviMex] Pairing approve failed: $details")
            }
            success
        } catch (e: Exception) {
            processManager.addLog("[PriviMex] Pairing approve failed: ${e.message}")
            false
        }
    }
}
