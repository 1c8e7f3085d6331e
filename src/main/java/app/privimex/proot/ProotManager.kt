/*
 * Runs shell commands inside the installed rootfs through the bundled proot binary. startProcess
 * builds the proot command line and guest environment. executeWithResult wraps it with output
 * capture and a timeout. The host cache folder for the device bridge is created and bound into the
 * guest at a fixed path on every start, so guest scripts and the app share one folder.
 * ensureDefaultModel edits the guest's OpenClaw config directly on the host file system.
 */
package app.privimex.proot

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Result of a finished proot command: exit code, merged stdout/stderr, and whether it was killed on timeout. */
data class ProotResult(val exitCode: Int, val output: String, val timedOut: Boolean)

/**
 * Runs commands inside the rootfs through the bundled proot binary (libproot.so), with the
 * device-bridge folder bound at [BRIDGE_GUEST_PATH].
 */
class ProotManager(private val context: Context) {
    val rootfsDir: File = File(context.filesDir, "rootfs")

    /**
     * Falls back to a lib folder beside filesDir when applicationInfo has no native library dir.
     */
    val prootBinary: File
        get() = File(context.applicationInfo.nativeLibraryDir ?: File(context.filesDir.parentFile, "lib").path, "libproot.so")

    internal val bridgeDir: File get() = File(context.cacheDir, "device-bridge")

    fun isRootfsInstalled(): Boolean = File(rootfsDir, INSTALLED_MARKER).exists()

    /**
     * Creates any missing agents.defaults.model objects and sets primary only when it is blank, so
     * a user's choice is never replaced. Parse or write errors are swallowed and leave the file as
     * it was.
     */
    fun ensureDefaultModel() {
        val config = File(rootfsDir, "root/.openclaw/openclaw.json")
        try {
            val json = if (config.exists()) JSONObject(config.readText()) else JSONObject()
            val agents = json.optJSONObject("agents") ?: JSONObject().also { json.put("agents", it) }
            val defaults = agents.optJSONObject("defaults") ?: JSONObject().also { agents.put("defaults", it) }
            val model = defaults.optJSONObject("model") ?: JSONObject().also { defaults.put("model", it) }
            if (model.optString("primary").isNotBlank()) return
            model.put("primary", DEFAULT_MODEL)
            config.parentFile?.mkdirs()
            config.writeText(json.toString(2))
        } catch (_: Exception) {
        }
    }

    fun executeWithResult(
        command: String,
        timeoutMs: Long = 60_000L,
        env: Map<String, String> = emptyMap(),
    ): ProotResult? {
        // Returns null, without throwing, when the process cannot start.
        val proc = try {
            startProcess(command, env)
        } catch (_: Exception) {
            return null
        }
        // Closing stdin gives EOF to guest commands that read input, so they do not wait for it
        // forever.
        runCatching { proc.outputStream.close() }
        val output = StringBuilder()
        // A separate reader drains the merged output so a full pipe cannot block the process while
        // this thread waits for it.
        val reader = Thread {
            try {
                proc.inputStream.bufferedReader().forEachLine { synchronized(output) { output.appendLine(it) } }
            } catch (_: Exception) {
            }
        }.apply { isDaemon = true; start() }
        val finished = proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        // On timeout the process is killed and the result gets exit code -1 with timedOut set. The
        // reader then has up to 2 s to collect what is left.
        if (!finished) proc.destroyForcibly()
        reader.join(2_000L)
        val text = synchronized(output) { output.toString().trimEnd() }
        return ProotResult(if (finished) proc.exitValue() else -1, text, !finished)
    }

    fun startProcess(command: String, env: Map<String, String> = emptyMap()): Process {
        bridgeDir.mkdirs()
        val tmp = File(context.cacheDir, "proot-tmp").apply { mkdirs() }
        // Errors are merged into stdout; /dev, /proc and /sys are bound in and the shell starts in
        // /root.
        val builder = ProcessBuilder(
            prootBinary.absolutePath,
            "--kill-on-exit",
            "--link2symlink",
            "-0",
            "-r", rootfsDir.absolutePath,
            "-b", "/dev",
            "-b", "/proc",
            "-b", "/sys",
            "-b", "${bridgeDir.absolutePath}:$BRIDGE_GUEST_PATH",
            "-w", "/root",
            "/bin/sh", "-c", command,
        ).redirectErrorStream(true)
        builder.environment().apply {
            put("PROOT_TMP_DIR", tmp.absolutePath)
            put("HOME", "/root")
            put("TERM", "xterm-256color")
            put("LANG", "C.UTF-8")
            put("PATH", GUEST_PATH)
            // putAll runs last, so a caller's entry replaces a default such as PATH or HOME.
            putAll(env)
        }
        return builder.start()
    }

    companion object {
        const val BRIDGE_GUEST_PATH = "/tmp/device-bridge"
        internal const val INSTALLED_MARKER = ".privimex-installed"
        internal const val DEFAULT_MODEL = "openrouter/auto"
        private const val GUEST_PATH = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
    }
}
