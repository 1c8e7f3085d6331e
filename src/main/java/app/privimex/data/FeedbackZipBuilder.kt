/*
 * Collects diagnostic text about the app, its logs and the device into files in the cache
 * directory's shared folder, then packages those files for an email. buildAttachments writes each
 * file with a common timestamp prefix, turns the files into content URIs and returns them with a
 * one-line device summary in a FeedbackArtifact. buildEmailIntent consumes that artifact, so it
 * must run after buildAttachments. Sanitizing and app metadata come from BugReportBundleBuilder,
 * while logcat, memory, storage, screen and GPU details are read here directly.
 */
package app.privimex.data

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object FeedbackZipBuilder {

    private const val RECIPIENT = "feedback@mail.example"
    private const val SHARED_DIR = "shared"

    /**
     * Gathers diagnostic data from the provided sources plus system state,
     * writes them into the share cache directory, and returns a
     * [FeedbackArtifact] ready for email composition.
     */
    fun buildAttachments(
        context: Context,
        gatewayLogLines: List<String>,
        sessionEntries: List<SessionLogEntry>,
        processErrorMessage: String?
    ): FeedbackArtifact {
        val sharedDir = File(context.cacheDir, SHARED_DIR)
        sharedDir.mkdirs()
        // The timestamp has one-second resolution, so two calls within the same second reuse the
        // file names and the later call overwrites the earlier files.
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val deviceInfoLine = buildDeviceInfoLine(context)
        val files = mutableListOf<File>()

        fun writeFile(name: String, content: String) {
            val file = File(sharedDir, "$timestamp-$name")
            file.writeText(content, Charsets.UTF_8)
            files.add(file)
        }

        // 1. Logcat
        writeFile("logcat.txt", captureLogcat())

        // 2. Gateway logs (sanitized)
        val sanitizedGwLines = BugReportBundleBuilder.sanitizeGatewayLogLines(gatewayLogLines)
        // Hints are computed from the sanitized lines but only reach a file inside the
        // session-entries branch, so with no session entries they are not written anywhere.
        val gatewayHints = BugReportBundleBuilder.detectGatewayFailureHints(sanitizedGwLines)
        // The check uses the raw list, while the file holds the sanitized lines joined by
        // newlines.
        if (gatewayLogLines.isNotEmpty()) {
            writeFile("gateway_logs.txt", sanitizedGwLines.joinToString("\n"))
        }

        // 3. Session errors + hints
        if (sessionEntries.isNotEmpty()) {
            // Each matching entry becomes one line; for timestamp 12:00, role assistant, model m,
            // no stop reason and a null message, the line is "[12:00] assistant model=m: error".
            // The elvis fallback fires only for a null message, because append never returns null.
            val errorLogs = sessionEntries.filter { isSessionError(it) }.joinToString("\n") { entry ->
                buildString {
                    append("[${entry.timestamp}] ${entry.role}")
                    entry.model?.let { append(" model=$it") }
                    entry.stopReason?.let { append(" stop=$it") }
                    entry.errorMessage?.let { append(": ${sanitizeGatewayLogLine(it)}") } ?: append(": error")
                }
            }
            val content = buildString {
                if (errorLogs.isNotBlank()) appendLine(errorLogs)
                if (gatewayHints.isNotEmpty()) {
                    // Inside buildString, isNotBlank checks the text built so far, so the blank
                    // separator line appears only when error lines were already written.
                    if (isNotBlank()) appendLine()
                    appendLine("Actionable gateway hints:")
                    gatewayHints.forEach { appendLine("- $it") }
                }
            }.trimEnd()
            if (content.isNotBlank()) writeFile("session_errors.txt", content)
        }

        // 4. Process error
        if (!processErrorMessage.isNullOrBlank()) {
            writeFile("process_error.txt", sanitizeGatewayLogLine(processErrorMessage))
        }

        // 5. Device info
        val metadata = BugReportBundleBuilder.collectMetadata(context)
        writeFile("device_info.txt", buildString {
            appendLine(deviceInfoLine)
            appendLine("Package: ${metadata.packageName}")
            appendLine("Version code: ${metadata.versionCode}")
            appendLine("SDK: ${metadata.androidSdk}")
            appendLine("Manufacturer: ${metadata.deviceManufacturer}")
            appendLine("Locale: ${metadata.locale}")
            appendLine("Board: ${Build.BOARD}")
            appendLine("Device: ${Build.DEVICE}")
            appendLine("Product: ${Build.PRODUCT}")
            appendLine("Fingerprint: ${Build.FINGERPRINT}")

            // RAM
            val mi = ActivityManager.MemoryInfo()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
                as? ActivityManager
            activityManager?.getMemoryInfo(mi)
            // If the service lookup fails, MemoryInfo keeps its default zeros and both lines read
            // 0 MB; bytes divided by 1,048,576 truncate to whole megabytes.
            appendLine("Total RAM: ${mi.totalMem / (1024 * 1024)} MB")
            appendLine("Available RAM: ${mi.availMem / (1024 * 1024)} MB")

            // App process memory: sum resident pages of all processes owned by this app's uid
            runCatching {
                val myUid = android.os.Process.myUid()
                var totalRssKb = 0L
                var procCount = 0
                // Only numeric /proc entries are process directories; a process counts when the
                // first value after "Uid:" equals this app's UID, and its second statm field
                // (resident pages) is counted as 4 KB per page. An unreadable process is skipped
                // by the inner runCatching, and a failure of the whole scan only omits the App RSS
                // line.
                File("/proc").listFiles()?.forEach { pDir ->
                    if (!pDir.name.firstOrNull()?.isDigit()!!) return@forEach
                    runCatching {
                        val statusContent = File(pDir, "status").readText()
                        val uid = statusContent.lineSequence()
                            .firstOrNull { it.startsWith("Uid:") }
                            ?.split(Regex("\\s+"))?.getOrNull(1)?.toIntOrNull()
                        if (uid == myUid) {
                            totalRssKb += File(pDir, "statm").readText().trim()
                                .split(Regex("\\s+")).getOrNull(1)?.toLongOrNull()?.times(4) ?: 0
                            procCount++
                        }
                    }
                }
                appendLine("App RSS: ${totalRssKb / 1024} MB ($procCount processes)")
            }

            // App storage
            runCatching {
                // Sizes are truncated to KB per directory and again to MB per line, while the
                // total uses the KB sums; 1536 KB of files and 1536 KB of cache print 1 MB, 1 MB
                // and a total of 3 MB. The cache size includes the report files already written.
                fun dirSizeKb(dir: File): Long =
                    dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } / 1024

                val filesDirSize = dirSizeKb(context.filesDir)
                val cacheDirSize = dirSizeKb(context.cacheDir)
                appendLine("App files: ${filesDirSize / 1024} MB")
                appendLine("App cache: ${cacheDirSize / 1024} MB")
                appendLine("App total storage: ${(filesDirSize + cacheDirSize) / 1024} MB")
            }

            // CPU
            runCatching {
                val cores = Runtime.getRuntime().availableProcessors()
                appendLine("CPU cores: $cores")
            }
        })

        // 6. Setup log
        val setupLog = File(context.filesDir, "setup.log")
        // A missing or empty setup log is not attached; overwrite lets the copy replace a
        // same-named file from an earlier call in the same second.
        if (setupLog.exists() && setupLog.length() > 0) {
            val destFile = File(sharedDir, "$timestamp-setup.log")
            setupLog.copyTo(destFile, overwrite = true)
            files.add(destFile)
        }

        // getUriForFile throws unless a FileProvider with the authority "<package>.fileprovider"
        // is declared and its paths cover the shared folder.
        val uris = files.map { file ->
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        }

        return FeedbackArtifact(
            files = files,
            uris = ArrayList(uris),
            deviceInfoLine = deviceInfoLine
        )
    }

    /**
     * Builds the SEND_MULTIPLE intent with the attached files, limited to email apps
     * through a mailto selector.
     */
    fun buildEmailIntent(artifact: FeedbackArtifact): Intent {
        // The empty lines leave room for the user's text above the separator and the device line.
        val body = buildString {
            appendLine("Feedback:")
            appendLine()
            appendLine()
            appendLine()
            appendLine("---")
            appendLine(artifact.deviceInfoLine)
        }
        // Setting the mailto SENDTO intent as selector makes the system resolve against email
        // apps, while the SEND_MULTIPLE intent still carries the attachments.
        val selectorIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        return Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(RECIPIENT))
            putExtra(Intent.EXTRA_SUBJECT, "PriviMex Feedback v2.0.514")
            putExtra(Intent.EXTRA_TEXT, body)
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, artifact.uris)
            // Without this grant the receiving app could not open the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            selector = selectorIntent
        }
    }

    /**
     * Dumps up to the last 3000 logcat lines with thread timestamps and stderr merged; output is
     * read fully before waitFor so the process cannot stall on a full pipe, then only the last
     * 500,000 characters are kept. Any exception yields placeholder text instead of failing the
     * report.
     */
    private fun captureLogcat(): String {
        return try {
            val process = ProcessBuilder(
                "logcat", "-d", "-v", "threadtime", "-t", "3000"
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            process.waitFor()
            output.takeLast(500_000)
        } catch (_: Exception) {
            "(logcat capture failed)"
        }
    }

    /**
     * Builds the one-line summary used in both device_info.txt and the email body. The timezone
     * uses the raw offset, ignoring daylight saving: for −12,600,000 ms, hours is −3 and minutes
     * abs(−1,800,000)/60,000 = 30, giving "GMT-03:30".
     */
    fun buildDeviceInfoLine(context: Context): String {
        val model = Build.MODEL ?: ""
        val androidVersion = "v${Build.VERSION.RELEASE}"
        val (screenWidth, screenHeight) = getScreenSize(context)
        val locale = Locale.getDefault()
        val lang = locale.language
        val country = locale.country
        val tz = TimeZone.getDefault()
        val offsetMs = tz.rawOffset
        val hours = offsetMs / 3_600_000
        val absMinutes = abs(offsetMs % 3_600_000) / 60_000
        val timezone = "GMT%+03d:%02d".format(hours, absMinutes)
        val gpu = getGpuName()
        return "System info(App v2.0.514, Model $model, OS $androidVersion, Screen ${screenWidth}x${screenHeight}, ${lang}_${country}, $timezone, $gpu)"
    }

    /**
     * From Android R the size is the bounds of the current window metrics; earlier versions use
     * the default display's real metrics, which do not subtract system decorations.
     */
    private fun getScreenSize(context: Context): Pair<Int, Int> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.currentWindowMetrics.bounds
            Pair(bounds.width(), bounds.height())
        } else {
            @Suppress("DEPRECATION")
            val display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            display.getRealMetrics(metrics)
            Pair(metrics.widthPixels, metrics.heightPixels)
        }
    }

    /**
     * From Android S, SOC_MODEL wins unless blank or "unknown"; otherwise Build.HARDWARE, and
     * Build.BOARD only when the hardware string is blank.
     */
    private fun getGpuName(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val soc = Build.SOC_MODEL
            if (soc.isNotBlank() && soc != "unknown") return soc
        }
        val hardware = Build.HARDWARE
        if (hardware.isNotBlank()) return hardware
        return Build.BOARD
    }
}
