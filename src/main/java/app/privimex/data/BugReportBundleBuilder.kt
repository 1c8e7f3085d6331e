/*
 * Collects app and device metadata and assembles a bug report bundle from session log entries and
 * gateway log lines. build takes the metadata as a parameter, so collectMetadata's result can be
 * passed straight in. Gateway lines are sanitized once, and the failure hints are then matched
 * against those sanitized lines. Session entries are narrowed to errors, and every error string
 * passes through normalizeError.
 */
package app.privimex.data

import android.content.Context
import android.os.Build
import java.util.Locale

object BugReportBundleBuilder {
    fun collectMetadata(context: Context): BugReportMetadata {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28 (P). Older releases expose the int versionCode,
        // which is widened to Long so both branches yield the same type.
        val longVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        return BugReportMetadata(
            packageName = context.packageName,
            versionName = "2.0.514",
            versionCode = longVersionCode,
            androidSdk = Build.VERSION.SDK_INT,
            deviceModel = Build.MODEL.orEmpty(),
            deviceManufacturer = Build.MANUFACTURER.orEmpty(),
            locale = Locale.getDefault().toLanguageTag(),
        )
    }

    fun build(
        sessionEntries: List<SessionLogEntry>,
        gatewayLogLines: List<String>,
        metadata: BugReportMetadata,
        gatewayErrorMessage: String? = null,
        processErrorMessage: String? = null,
        generatedAtEpochMs: Long = System.currentTimeMillis(),
    ): BugReportBundle {
        // The bundle stores this result and hint detection reads it too, so hints are matched
        // against the same capped window that is shipped, not the raw input.
        val sanitizedGatewayLogLines = sanitizeGatewayLogLines(gatewayLogLines)
        return BugReportBundle(
            generatedAtEpochMs = generatedAtEpochMs,
            metadata = metadata,
            latestGatewayError = gatewayErrorMessage.normalizeError(),
            latestProcessErrorMessage = processErrorMessage.normalizeError(),
            sessionErrorEntries = sessionEntries
                .filter(::isSessionError)
                .map {
                    BugReportSessionErrorEntry(
                        timestamp = it.timestamp,
                        role = it.role,
                        model = it.model,
                        stopReason = it.stopReason,
                        errorMessage = it.errorMessage.normalizeError(),
                        tokenUsage = it.tokenUsage,
                    )
                },
            gatewayLogLines = sanitizedGatewayLogLines,
            gatewayFailureHints = detectGatewayFailureHints(sanitizedGatewayLogLines),
        )
    }

    // Keeps at most the last 400 non-blank sanitized lines.
    fun sanitizeGatewayLogLines(gatewayLogLines: List<String>): List<String> {
        // Blank lines are dropped after sanitizing, so lines that become blank are also removed,
        // and the cap counts only lines that survive. For example, 500 input lines with 50 blank
        // after sanitizing keeps the last 400 of the remaining 450.
        return gatewayLogLines
            .asSequence()
            .map(::sanitizeGatewayLogLine)
            .filter { it.isNotBlank() }
            .toList()
            .takeLast(400)
    }

    fun detectGatewayFailureHints(gatewayLogLines: List<String>): List<String> {
        if (gatewayLogLines.isEmpty()) return emptyList()
        // Joining the lines lets a pair of phrases match across different lines, as the
        // exit-code-2 check below requires. All checks ignore case.
        val joined = gatewayLogLines.joinToString(separator = "\n")
        // A linked set keeps hints in the order of the checks below and adds each hint at most
        // once.
        val hints = linkedSetOf<String>()
        if (
            joined.contains("getaddrinfo EAI_AGAIN registry.npmjs.org", ignoreCase = true) ||
            joined.contains("npm error code EAI_AGAIN", ignoreCase = true)
        ) {
            hints += "codex-web-local could not resolve registry.npmjs.org; likely DNS/network failure during npm fetch"
        }
        if (joined.contains("cd: can't cd to /root/codexUI", ignoreCase = true)) {
            hints += "codex-web-local dev mode tried legacy path /root/codexUI; check path casing/migration to /root/codexui"
        }
        if (
            joined.contains("Process exited: 2", ignoreCase = true) &&
            joined.contains("Dev mode: preparing codexUI from git", ignoreCase = true)
        ) {
            hints += "codex-web-local dev mode exited with code 2 during startup; inspect dev checkout/bootstrap path before Vite launch"
        }
        if (
            joined.contains("Gateway process exited (exit code: 137)", ignoreCase = true) ||
            joined.contains("[gateway] Killed PID", ignoreCase = true)
        ) {
            hints += "gateway was hard-killed during restart/config churn; inspect restart coalescing and config-change batching"
        }
        return hints.toList()
    }
}
