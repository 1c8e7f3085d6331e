package app.privimex.data

import android.net.Uri
import java.io.File

data class BugReportMetadata(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val androidSdk: Int,
    val deviceModel: String,
    val deviceManufacturer: String,
    val locale: String,
)

data class BugReportSessionErrorEntry(
    val timestamp: String,
    val role: String,
    val model: String?,
    val stopReason: String?,
    val errorMessage: String?,
    val tokenUsage: Int?,
)

/** What a bug report holds, secrets already removed. */
data class BugReportBundle(
    val generatedAtEpochMs: Long,
    val metadata: BugReportMetadata,
    val latestGatewayError: String?,
    val latestProcessErrorMessage: String?,
    val sessionErrorEntries: List<BugReportSessionErrorEntry>,
    val gatewayLogLines: List<String>,
    val gatewayFailureHints: List<String>,
)

/** A written bug report ZIP and its shareable content URI. */
data class BugReportZipArtifact(val file: File, val uri: Uri)

/** Feedback attachments written to the share cache, for the email intent. */
data class FeedbackArtifact(val files: List<File>, val uris: ArrayList<Uri>, val deviceInfoLine: String)

private const val REDACTED = "[REDACTED]"

private val secretPatterns = listOf(
    Regex("""(?i)\bBearer\s+[A-Za-z0-9._~+/=-]+""") to "Bearer $REDACTED",
    Regex("""(?i)((?:api[_-]?key|token|secret|password)["']?\s*[:=]\s*["']?)[^\s"',}]+""") to "$1$REDACTED",
    Regex("""\bsk-[A-Za-z0-9_-]{8,}""") to REDACTED,
    Regex("""\bAIza[0-9A-Za-z_-]{20,}""") to REDACTED,
    Regex("""(?<![0-9])\d{6,12}:[A-Za-z0-9_-]{30,}""") to REDACTED,
    Regex("""\b[A-Za-z0-9_-]{24,}\.[A-Za-z0-9_-]{6}\.[A-Za-z0-9_-]{27,}\b""") to REDACTED,
)

/** Replaces API keys, bot tokens and bearer tokens in a gateway log line with a placeholder. */
fun sanitizeGatewayLogLine(line: String): String =
    secretPatterns.fold(line) { acc, (pattern, replacement) -> pattern.replace(acc, replacement) }

/** A sanitized, trimmed error message, or null when blank. */
fun String?.normalizeError(): String? = this?.let(::sanitizeGatewayLogLine)?.trim()?.takeIf { it.isNotEmpty() }
