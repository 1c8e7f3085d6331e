/*
 * Serves device features to programs inside a proot rootfs through a file drop: a poll loop
 * started by start lists `.req` files every 150 ms, claims each id in processingIds and runs
 * handleRequest on a child coroutine, which parses the JSON, picks a handler by its "cmd" field,
 * logs success or failure to analytics, writes `<id>.resp` and then deletes the request. Handlers
 * report failure under an "error" key, and shell-like ones also report "exit_code" or "exitCode".
 * The am and intent commands build Intents and start activities, services or broadcasts; bsh runs
 * BeanShell code with app objects bound; shizuku runs a shell command through the extracted rish
 * launcher and recovers its exit code from a marker line. The nested helper classes wrap
 * clipboard, location, camera, audio and sensor access, and are also bound into BeanShell scripts.
 * stop ends polling by cancelling the scope that the loop and deferred intent starts share.
 */
package app.privimex.proot

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import app.privimex.PriviMexApp
import app.privimex.analytics.AnalyticsManager
import app.privimex.service.GatewayService
import bsh.Interpreter
import java.io.File
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * File-based device bridge: requests are written as `<id>.req` JSON files into
 * `{context.cacheDir}/device-bridge/`, polled and dispatched to handlers; each
 * result is written back as `<id>.resp` in the same directory.
 */
class DeviceBridge(
    private val context: Context,
    private val prootManager: ProotManager
) {
    /**
     * Holds only the log tag used by every Log call in this class.
     */
    companion object {
        private const val TAG = "DeviceBridge"
    }

    /** cacheDir-relative directory for bridge request/response files. */
    val bridgeDir: File get() = File(context.cacheDir, "device-bridge").also { it.mkdirs() }

    /**
     * Read by the poll loop on an IO thread and written by start and stop, so it is volatile for
     * the change to be seen across threads; it also makes a second start call return early.
     */
    @Volatile private var running = false
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the poll loop or its
     * sibling handlers; Dispatchers.IO fits the blocking file, process and sensor calls the
     * handlers make.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Resolved lazily and nullable: when the application object is not a PriviMexApp, every
     * analytics call below becomes a no-op through the safe calls.
     */
    private val analytics: AnalyticsManager? by lazy {
        (context.applicationContext as? PriviMexApp)?.analyticsManager
    }
    /**
     * Ids of requests whose handler is still running; a concurrent key set, because the poll loop
     * adds ids while handler coroutines remove them on other threads.
     */
    internal val processingIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Safe to call repeatedly: the directory is created each time, but only the first call while
     * running launches the loop.
     */
    fun start() {
        bridgeDir.mkdirs()
        if (running) return
        running = true
        Log.d(TAG, "Bridge polling started: ${bridgeDir.absolutePath}")
        // One long-lived coroutine polls; each request gets its own child coroutine, so a slow
        // handler such as TTS or camera capture does not hold up the others.
        scope.launch {
            while (isActive && running) {
                try {
                    // listFiles returns null if the directory cannot be read; the safe call then
                    // skips this round instead of throwing.
                    bridgeDir.listFiles()?.filter { it.name.endsWith(".req") }?.forEach { reqFile ->
                        val id = reqFile.nameWithoutExtension
                        // add returns false for an id already in flight, so a `.req` file that is
                        // still present on the next 150 ms poll is not dispatched a second time.
                        if (processingIds.add(id)) {
                            launch {
                                try {
                                    handleRequest(reqFile, id)
                                } finally {
                                    // Removal in finally frees the id even when the handler
                                    // throws; by then the request file has normally been deleted,
                                    // so the next poll does not find it again.
                                    processingIds.remove(id)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A listing failure only skips one round; the loop keeps running.
                    Log.e(TAG, "Poll error", e)
                }
                // Sets the poll interval; delay is also a cancellation point, so stop ends the
                // loop here.
                delay(150)
            }
        }
    }

    /**
     * Clearing the flag ends the while condition, and cancelling the scope stops the loop and any
     * pending deferred intent starts at their next suspension point.
     */
    fun stop() {
        running = false
        scope.cancel()
    }

    /**
     * Runs on a child coroutine of the poll loop and always tries to leave a `<id>.resp` file
     * behind, either from the handler result or from the exception path below.
     */
    internal fun handleRequest(reqFile: File, id: String) {
        try {
            // The file may already have been handled and deleted after the directory listing that
            // found it, so a missing file is a silent return.
            if (!reqFile.exists()) return
            val req = JSONObject(reqFile.readText())
            // A missing "cmd" gives an empty string, which falls to the unknown-command branch.
            val cmd = req.optString("cmd")
            val respFile = File(bridgeDir, "$id.resp")

            Log.d(TAG, "Bridge request: cmd=$cmd id=$id")
            analytics?.logEvent("bridge_cmd_attempt", mapOf(
                "cmd" to cmd,
            ))
            // Handlers run synchronously on this IO thread, so blocking handlers (camera, TTS,
            // location, audio) delay only their own response.
            val result = when (cmd) {
                "termux-toast" -> handleTermuxToast(req)
                "termux-location" -> handleTermuxLocation()
                "termux-clipboard-get" -> handleTermuxClipboardGet()
                "termux-clipboard-set" -> handleTermuxClipboardSet(req)
                "termux-battery-status" -> handleTermuxBatteryStatus()
                "termux-vibrate" -> handleTermuxVibrate(req)
                "termux-camera-photo" -> handleTermuxCameraPhoto(req)
                "termux-notification" -> handleTermuxNotification(req)
                "bsh" -> handleBeanShell(req)
                "am" -> handleAm(req)
                "intent" -> handleIntent(req)
                "termux-device-info" -> handleTermuxDeviceInfo()
                "termux-calendar-list" -> handleTermuxCalendarList(req)
                "termux-calendar-insert" -> handleTermuxCalendarInsert(req)
                "termux-tts-speak" -> handleTermuxTtsSpeak(req)
                "termux-wifi-connectioninfo" -> handleTermuxWifiConnectionInfo()
                "termux-volume" -> handleTermuxVolume(req)
                "termux-torch" -> handleTermuxTorch(req)
                "termux-share" -> handleTermuxShare(req)
                "shizuku" -> handleShizuku(req)
                else -> JSONObject().put("error", "unknown command: $cmd")
            }

            // Success means no "error" key and an exit code of 0; "exit_code" is checked first,
            // then "exitCode" (used by shizuku), and a result with neither counts as 0. For
            // example {"exitCode":2,"stdout":"x"} is a failure, while {"result":"ok"} is a
            // success.
            if (!result.has("error") && result.optInt("exit_code", result.optInt("exitCode", 0)) == 0) {
                analytics?.logEvent("bridge_cmd_success", mapOf("cmd" to cmd))
            } else {
                // Failure reason is the error text, else the first 200 characters of "output",
                // else "unknown"; a shizuku result has "stdout" rather than "output", so a nonzero
                // shizuku exit is logged with reason "unknown".
                val reason = result.optString("error").ifBlank {
                    result.optString("output").take(200).ifBlank { "unknown" }
                }
                analytics?.logEvent("bridge_cmd_failed", mapOf(
                    "cmd" to cmd,
                    "reason" to reason,
                ))
                // The same failure is also recorded as a non-fatal exception carrying the command
                // and reason as keys.
                analytics?.recordNonFatal(
                    "bridge_cmd_failed",
                    IllegalStateException("$cmd failed: $reason"),
                    mapOf("bridge_cmd" to cmd, "bridge_reason" to reason),
                )
            }
            Log.d(TAG, "Bridge response: cmd=$cmd result=${result.toString().take(200)}")
            // The response is written before the request is deleted, so the request stays claimed
            // in processingIds until an answer exists.
            respFile.writeText(result.toString())
            reqFile.delete()
        } catch (e: Exception) {
            // Reached for bad JSON, file I/O errors and exceptions from handlers that do not catch
            // their own, such as the clipboard and device-info ones; all are logged under the cmd
            // name "request_parse".
            Log.e(TAG, "Error handling ${reqFile.name}", e)
            analytics?.logEvent("bridge_cmd_failed", mapOf(
                "cmd" to "request_parse",
                "reason" to (e.message ?: "unknown"),
            ))
            analytics?.recordNonFatal("bridge_request_exception", e, mapOf(
                "request_file" to reqFile.name,
            ))
            // Best effort: an error response replaces any result, and a failure here is swallowed,
            // leaving the request file for a later poll once processingIds drops the id.
            try {
                val respFile = File(bridgeDir, "$id.resp")
                respFile.writeText(JSONObject().put("error", e.message ?: "unknown error").toString())
                reqFile.delete()
            } catch (_: Exception) {}
        }
    }

    /**
     * Reads "args" as a JSON array of strings; start and broadcast are built in-process, every
     * other subcommand runs the system am binary.
     */
    private fun handleAm(json: JSONObject): JSONObject {
        try {
            val argsArray = json.optJSONArray("args") ?: JSONArray()
            // An empty or missing array returns an error before args[0] is read, so the when below
            // never indexes an empty list.
            if (argsArray.length() == 0) return JSONObject().put("error", "no arguments")
            val args = (0 until argsArray.length()).map { argsArray.getString(it) }

            // Try handling common commands natively; fall back to shell am
            return when (args[0]) {
                "start", "start-activity" -> handleAmStart(args.drop(1))
                "broadcast" -> handleAmBroadcast(args.drop(1))
                else -> {
                    // Delegate to shell am
                    val process = ProcessBuilder(listOf("/system/bin/am") + args).redirectErrorStream(true).start()
                    // stderr is merged into stdout by redirectErrorStream, and all output is read
                    // before waitFor, so the child cannot block on a full pipe.
                    val output = process.inputStream.bufferedReader().readText()
                    val code = process.waitFor()
                    JSONObject().put("exit_code", code).put("output", output.trim())
                }
            }
        } catch (e: Exception) {
            // Covers ProcessBuilder start failures, non-string array items and exceptions from
            // startActivity or sendBroadcast in the native paths.
            return JSONObject().put("error", e.message ?: "am execution failed")
        }
    }

    /**
     * Parses a subset of am start options by hand; each option consumes its value tokens and any
     * unknown token is skipped alone. For example ["-a","VIEW","-W","-d","x:y"] sets the action,
     * skips "-W" and sets the data.
     */
    private fun handleAmStart(args: List<String>): JSONObject {
        // NEW_TASK is always added because the bridge calls startActivity from a non-activity
        // context.
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        var i = 0
        while (i < args.size) {
            // "-d" and "-t" go through setDataAndType because Intent.setData clears the type and
            // setType clears the data; passing the other current value keeps both, whichever order
            // they arrive in.
            when (args[i]) {
                "-a" -> { intent.action = args.getOrNull(i + 1); i += 2 }
                "-d" -> { intent.setDataAndType(Uri.parse(args.getOrNull(i + 1)), intent.type); i += 2 }
                "-t" -> { intent.setDataAndType(intent.data, args.getOrNull(i + 1)); i += 2 }
                "-n" -> {
                    // A missing value becomes an empty string, which unflattenFromString cannot
                    // parse, so the component is left unset instead of failing.
                    val component = args.getOrNull(i + 1) ?: ""; i += 2
                    ComponentName.unflattenFromString(component)?.let { intent.component = it }
                }
                "-p" -> { intent.setPackage(args.getOrNull(i + 1)); i += 2 }
                "-f" -> { intent.flags = intent.flags or (args.getOrNull(i + 1)?.let { runCatching { Integer.decode(it) }.getOrNull() } ?: 0); i += 2 }
                "--es", "-e" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2) ?: ""); i += 3 }
                "--ez" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2) == "true"); i += 3 }
                "--ei" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2)?.toIntOrNull() ?: 0); i += 3 }
                "--el" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2)?.toLongOrNull() ?: 0L); i += 3 }
                "--ef" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2)?.toFloatOrNull() ?: 0f); i += 3 }
                "--eu" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", Uri.parse(args.getOrNull(i + 2) ?: "")); i += 3 }
                "-c" -> { intent.addCategory(args.getOrNull(i + 1) ?: ""); i += 2 }
                else -> i++
            }
        }
        // Starts the activity directly from the bridge context rather than through the shell; any
        // exception surfaces through handleAm's catch.
        context.startActivity(intent)
        // The output text imitates am's "Starting:" line, using the Intent's toString.
        return JSONObject().put("exit_code", 0).put("output", "Starting: $intent")
    }

    /**
     * Same option-walking scheme as handleAmStart, limited to action, data, package and
     * string/boolean/int/long extras; the broadcast is sent with no receiver permission.
     */
    private fun handleAmBroadcast(args: List<String>): JSONObject {
        val intent = Intent()
        var i = 0
        while (i < args.size) {
            when (args[i]) {
                "-a" -> { intent.action = args.getOrNull(i + 1); i += 2 }
                "-d" -> { intent.data = Uri.parse(args.getOrNull(i + 1)); i += 2 }
                "-p" -> { intent.setPackage(args.getOrNull(i + 1)); i += 2 }
                "--es", "-e" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2) ?: ""); i += 3 }
                "--ez" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2) == "true"); i += 3 }
                "--ei" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2)?.toIntOrNull() ?: 0); i += 3 }
                "--el" -> { intent.putExtra(args.getOrNull(i + 1) ?: "", args.getOrNull(i + 2)?.toLongOrNull() ?: 0L); i += 3 }
                else -> i++
            }
        }
        // No NEW_TASK flag is needed here, since broadcasts are not started in a task.
        context.sendBroadcast(intent)
        return JSONObject().put("exit_code", 0).put("output", "Broadcasting: $intent")
    }

    /**
     * Handles structured intent requests: "start" picks activity, service or broadcast, the rest
     * of the JSON is fed to buildIntent, and the start may be delayed so the response is written
     * first.
     */
    private fun handleIntent(json: JSONObject): JSONObject {
        return try {
            // Normalized before the Intent is built, so an unknown start type is reported even
            // when the rest of the request is valid.
            val start = normalizeIntentStart(json.optString("start", "activity"))
            val intent = buildIntent(json)
            val deferMs = if (json.has("defer_ms")) {
                // An explicit defer_ms wins; negative values are clamped to 0, which means start
                // now, so {"defer_ms":-5} runs immediately.
                json.optLong("defer_ms").coerceAtLeast(0L)
            } else if (json.optBoolean("respond_before_start", false) ||
                (start == "service" && intent.action == GatewayService.ACTION_STOP)
            ) {
                // Used when respond_before_start is true or a service start carries
                // GatewayService.ACTION_STOP: the start runs 1.5 s later, after this call has
                // returned and the response has been written.
                1500L
            } else {
                0L
            }

            if (deferMs > 0) {
                // Runs on the bridge scope, so stop cancels a start that has not fired yet.
                scope.launch {
                    delay(deferMs)
                    try {
                        performIntentStart(start, json, intent)
                    } catch (e: Exception) {
                        // A deferred failure can only be logged; the request already received a
                        // "Scheduled" response with exit_code 0.
                        Log.e(TAG, "Deferred intent start failed: $start $intent", e)
                    }
                }
                JSONObject().put("exit_code", 0).put("output", "Scheduled $start: $intent")
            } else {
                performIntentStart(start, json, intent)
            }
        } catch (e: Exception) {
            JSONObject().put("error", e.message ?: "intent execution failed")
        }
    }

    /**
     * Case-insensitive; both short and method-style names are accepted, e.g. "startService" and
     * "SERVICE" both become "service".
     */
    private fun normalizeIntentStart(value: String): String {
        val normalized = value.lowercase()
        return when (normalized) {
            "activity", "startactivity" -> "activity"
            "service", "startservice" -> "service"
            "broadcast", "sendbroadcast" -> "broadcast"
            else -> throw IllegalArgumentException("unknown intent start type: $normalized")
        }
    }

    /**
     * Receives an already normalized start type; the else branch returns an error for callers that
     * skip normalizeIntentStart.
     */
    internal fun performIntentStart(start: String, json: JSONObject, intent: Intent): JSONObject {
        return when (start) {
            "activity" -> {
                // new_task defaults to true, since the bridge context is not an activity; a
                // request may turn it off with "new_task": false.
                if (json.optBoolean("new_task", true)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                JSONObject().put("exit_code", 0).put("output", "Starting activity: $intent")
            }
            "service" -> {
                // A component naming this app's GatewayService is sent to the GatewayService
                // companion helpers by action, STOP, RESTART or anything else meaning start, so
                // the helpers do the starting and stopping instead of the Intent built here.
                val component = intent.component
                // PriviMex's own GatewayService is routed through its companion helpers.
                val result = if (component != null &&
                    component.packageName == context.packageName &&
                    component.className == GatewayService::class.java.name
                ) {
                    when (intent.action) {
                        GatewayService.ACTION_STOP -> GatewayService.stop(context)
                        GatewayService.ACTION_RESTART -> GatewayService.restart(context)
                        else -> GatewayService.start(context)
                    }
                    // null marks the GatewayService path, so the output line below prints the
                    // Intent rather than a component name.
                    null
                } else if (json.optBoolean("foreground", false)) {
                    // startForegroundService and startService return the started ComponentName or
                    // null; null leaves the whole function early with an error.
                    context.startForegroundService(intent) ?: return JSONObject().put("error", "service not found: $intent")
                } else {
                    context.startService(intent) ?: return JSONObject().put("error", "service not found: $intent")
                }
                // Output shows the resolved ComponentName for ordinary starts and the Intent for
                // the GatewayService path.
                JSONObject().put("exit_code", 0).put("output", "Starting service: ${result ?: intent}")
            }
            "broadcast" -> {
                context.sendBroadcast(intent)
                JSONObject().put("exit_code", 0).put("output", "Broadcasting: $intent")
            }
            else -> JSONObject().put("error", "unknown intent start type: $start")
        }
    }

    /**
     * Fields are applied in a fixed order: action, package, data/type, component string,
     * component_object, categories, flags, extras. A later component_object replaces the class set
     * from "component".
     */
    private fun buildIntent(json: JSONObject): Intent {
        val intent = Intent()
        // Blank and missing strings are treated alike, since optString returns an empty string for
        // a missing key.
        json.optString("action").takeIf { it.isNotBlank() }?.let { intent.action = it }
        json.optString("package").takeIf { it.isNotBlank() }?.let { intent.setPackage(it) }

        val dataUri = json.optString("data").takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
        val type = json.optString("type").takeIf { it.isNotBlank() }
        when {
            // Both are set together because setData alone would clear the type and setType alone
            // would clear the data.
            dataUri != null && type != null -> intent.setDataAndType(dataUri, type)
            dataUri != null -> intent.data = dataUri
            type != null -> intent.type = type
        }

        json.optString("component").takeIf { it.isNotBlank() }?.let {
            // limit = 2 keeps any further slashes in the class part; "a/b/c" gives package "a" and
            // class "b/c", while "a" or "a/" fails the check below.
            val parts = it.split("/", limit = 2)
            if (parts.size != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                throw IllegalArgumentException("component must be package/class")
            }
            intent.setClassName(parts[0], parts[1])
        }
        json.optJSONObject("component_object")?.let { component ->
            val pkg = component.optString("package")
            val cls = component.optString("class")
            if (pkg.isBlank() || cls.isBlank()) {
                throw IllegalArgumentException("component_object requires package and class")
            }
            intent.setClassName(pkg, cls)
        }

        json.optJSONArray("categories")?.let { categories ->
            for (i in 0 until categories.length()) {
                intent.addCategory(categories.getString(i))
            }
        }
        // Flags from the request are OR'd onto the ones already present, which are zero here;
        // activity starts may add NEW_TASK later.
        if (json.has("flags")) {
            intent.flags = intent.flags or parseIntentFlags(json.get("flags"))
        }
        json.optJSONArray("extras")?.let { extras ->
            for (i in 0 until extras.length()) {
                // getJSONObject throws for a non-object item, and the exception ends up as the
                // intent error response.
                addIntentExtra(intent, extras.getJSONObject(i))
            }
        }
        return intent
    }

    /**
     * Accepts a number, a numeric string or an array of those, OR'ing array items together:
     * [268435456, "0x4000000"] gives 0x14000000.
     */
    private fun parseIntentFlags(value: Any): Int {
        return when (value) {
            is Number -> value.toInt()
            is String -> {
                // Decimal is tried first, so "10" is ten; only strings that fail decimal are read
                // as hex, e.g. "0x10" or "ff". The Long is narrowed to Int, keeping the low 32
                // bits.
                value.toLongOrNull()?.toInt()
                    ?: value.removePrefix("0x").toLongOrNull(16)?.toInt()
                    ?: throw IllegalArgumentException("invalid flags: $value")
            }
            is JSONArray -> {
                var flags = 0
                for (i in 0 until value.length()) {
                    flags = flags or parseIntentFlags(value.get(i))
                }
                flags
            }
            else -> throw IllegalArgumentException("invalid flags type: ${value.javaClass.simpleName}")
        }
    }

    /**
     * Each extra is an object {key, type, value}; type defaults to "string" and is matched
     * case-insensitively with several aliases such as "int[]" for int_array.
     */
    private fun addIntentExtra(intent: Intent, extra: JSONObject) {
        val key = extra.optString("key")
        if (key.isBlank()) throw IllegalArgumentException("intent extra requires key")
        val type = extra.optString("type", "string").lowercase()
        // Both a missing value and an explicit JSON null come back as Kotlin null; string and uri
        // then use an empty string, and numeric and boolean conversions throw.
        val value = jsonValueOrNull(extra.opt("value"))
        when (type) {
            "string" -> intent.putExtra(key, value?.toString() ?: "")
            "int", "integer" -> intent.putExtra(key, toInt(value))
            "long" -> intent.putExtra(key, toLong(value))
            "float" -> intent.putExtra(key, toFloat(value))
            "double" -> intent.putExtra(key, toDouble(value))
            "boolean", "bool" -> intent.putExtra(key, toBoolean(value))
            "uri" -> intent.putExtra(key, Uri.parse(value?.toString() ?: ""))
            "int_array", "int[]" -> intent.putExtra(key, toIntArray(value))
            "long_array", "long[]" -> intent.putExtra(key, toLongArray(value))
            "boolean_array", "bool[]", "boolean[]" -> intent.putExtra(key, toBooleanArray(value))
            "string_array", "string[]" -> intent.putExtra(key, toStringArray(value))
            else -> throw IllegalArgumentException("unsupported extra type '$type' for key '$key'")
        }
    }

    /**
     * opt returns JSONObject.NULL for a JSON null, which is a real object and would otherwise pass
     * the is-checks and toString as "null".
     */
    private fun jsonValueOrNull(value: Any?): Any? =
        if (value == JSONObject.NULL) null else value

    /**
     * Numbers are truncated (3.9 gives 3); strings must parse as a whole integer, so "3.9" throws
     * NumberFormatException; anything else, null included, throws with the type name.
     */
    private fun toInt(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.toInt()
        else -> throw IllegalArgumentException("expected int, got ${value?.javaClass?.simpleName ?: "null"}")
    }

    /**
     * Same rules as toInt, with Long range.
     */
    private fun toLong(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toLong()
        else -> throw IllegalArgumentException("expected long, got ${value?.javaClass?.simpleName ?: "null"}")
    }

    /**
     * Numbers are narrowed to Float; strings are parsed with Kotlin's String.toFloat.
     */
    private fun toFloat(value: Any?): Float = when (value) {
        is Number -> value.toFloat()
        is String -> value.toFloat()
        else -> throw IllegalArgumentException("expected float, got ${value?.javaClass?.simpleName ?: "null"}")
    }

    /**
     * Same rules as toFloat, keeping double precision.
     */
    private fun toDouble(value: Any?): Double = when (value) {
        is Number -> value.toDouble()
        is String -> value.toDouble()
        else -> throw IllegalArgumentException("expected double, got ${value?.javaClass?.simpleName ?: "null"}")
    }

    /**
     * Only real booleans and strings are accepted; "TRUE" gives true and any other string such as
     * "yes" gives false, while numbers throw.
     */
    private fun toBoolean(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is String -> value.equals("true", ignoreCase = true)
        else -> throw IllegalArgumentException("expected boolean, got ${value?.javaClass?.simpleName ?: "null"}")
    }

    /**
     * Requires a JSON array; each item is read with getString.
     */
    private fun toStringArray(value: Any?): Array<String> {
        val array = value as? JSONArray ?: throw IllegalArgumentException("expected string array")
        return Array(array.length()) { array.getString(it) }
    }

    /**
     * Each item goes through toInt, so [1, "2", 3.7] gives [1, 2, 3].
     */
    private fun toIntArray(value: Any?): IntArray {
        val array = value as? JSONArray ?: throw IllegalArgumentException("expected int array")
        return IntArray(array.length()) { index -> toInt(array.get(index)) }
    }

    /**
     * Each item goes through toLong with the same rules as toInt.
     */
    private fun toLongArray(value: Any?): LongArray {
        val array = value as? JSONArray ?: throw IllegalArgumentException("expected long array")
        return LongArray(array.length()) { index -> toLong(array.get(index)) }
    }

    /**
     * Each item goes through toBoolean, so a numeric item throws.
     */
    private fun toBooleanArray(value: Any?): BooleanArray {
        val array = value as? JSONArray ?: throw IllegalArgumentException("expected boolean array")
        return BooleanArray(array.length()) { index -> toBoolean(array.get(index)) }
    }

    /**
     * Source priority: "eval" first, then "code", then a file read from the rootfs; the result's
     * string form goes in "result" and captured printing in "output".
     */
    private fun handleBeanShell(json: JSONObject): JSONObject {
        return try {
            var code = json.optString("code", "")
            val eval = json.optString("eval", "")
            val file = json.optString("file", "")

            if (eval.isNotBlank()) {
                code = eval
            } else if (code.isBlank()) {
                if (file.isBlank()) return JSONObject().put("error", "provide 'code', 'eval', or 'file'")
                // The path is taken relative to the rootfs after dropping one leading slash, so
                // "/root/x.bsh" reads rootfs/root/x.bsh.
                val f = File(prootManager.rootfsDir, file.removePrefix("/"))
                if (!f.exists()) return JSONObject().put("error", "file not found: $file")
                code = f.readText()
            }

            // Capture stdout/stderr of the interpreter into writers
            val out = StringWriter()
            val err = StringWriter()
            // Input is an empty reader; stdout and stderr go to string writers through
            // WriterOutputStream so they can be returned in the response.
            val interpreter = Interpreter(
                java.io.StringReader(""),
                java.io.PrintStream(WriterOutputStream(out)),
                java.io.PrintStream(WriterOutputStream(err)),
                false
            )

            // app, activity and handler may all be null; scripts receive null variables rather
            // than failing here.
            val app = context.applicationContext as? PriviMexApp
            val activity = app?.currentActivity?.get()

            interpreter.set("context", context)
            interpreter.set("app", app)
            interpreter.set("activity", activity)
            // The handler posts to the current activity's main looper; runOnUi below falls back to
            // running the Runnable directly when there is no activity.
            interpreter.set("handler", activity?.let { Handler(it.mainLooper) })
            // Scripts get the bridge itself, the managers and fresh helper instances, so they can
            // call any public member of these objects.
            interpreter.set("bridge", this)
            interpreter.set("prootManager", prootManager)
            interpreter.set("processManager", app?.processManager)
            interpreter.set("pm", context.packageManager)
            interpreter.set("contentResolver", context.contentResolver)
            interpreter.set("runtime", Runtime.getRuntime())
            interpreter.set("camera", CameraHelper(context))
            interpreter.set("location", LocationHelper(context))
            interpreter.set("sensor", SensorHelper(context))
            interpreter.set("audio", AudioHelper(context))
            interpreter.set("clipboard", ClipboardHelper(context))

            // Capture print() output by using a StringBuilder buffer
            val bridgeOut = StringBuilder()
            // Scripts print into this buffer through the print helper defined in the preamble
            // below.
            interpreter.set("bridge_out", bridgeOut)

            // Default imports plus print/println/runOnUi helpers writing to the buffer
            interpreter.eval("""
                import android.os.*; import android.content.*; import android.provider.*;
                import android.app.*; import android.net.*; import android.webkit.*;
                import android.widget.*; import android.view.*; import android.util.*;
                import android.media.*; import android.hardware.*; import android.location.*;
                import android.content.pm.*; import android.telephony.*;
                import java.io.*; import java.util.*; import java.net.*;
                void print(Object o) { bridge_out.append(String.valueOf(o)).append("\n"); }
                println(Object o) { print(o); }
                runOnUi(Runnable r) { if (handler != null) handler.post(r); else r.run(); }
            """.trimIndent())

            // The preamble runs first, so the imports and helpers are defined before the request's
            // code is evaluated in the same interpreter.
            val result = interpreter.eval(code)
            // Buffers are joined, not interleaved: all print output first, then interpreter
            // stdout, then stderr.
            val output = bridgeOut.toString() + out.toString() + err.toString()
            val resultStr = result?.toString() ?: "null"

            // Only eval mode trims the output; code and file runs keep trailing newlines as
            // printed.
            if (eval.isNotBlank()) {
                JSONObject().put("result", resultStr).put("output", output.trim())
            } else {
                JSONObject().put("result", resultStr).put("output", output)
            }
        } catch (e: Exception) {
            // Falls back to the cause's message when the exception has none, since wrapped
            // evaluation errors may carry their text on the cause.
            val msg = e.message ?: e.cause?.message ?: "bsh execution failed"
            JSONObject().put("error", msg)
        }
    }

    /** Adapts a Writer as an OutputStream, decoding byte chunks as UTF-8. */
    private class WriterOutputStream(private val writer: java.io.Writer) : java.io.OutputStream() {
        /**
         * A single-byte write is passed to the writer as one char code.
         */
        override fun write(b: Int) { writer.write(b) }
        /**
         * Byte chunks are decoded as UTF-8 before reaching the writer.
         */
        override fun write(b: ByteArray, off: Int, len: Int) { writer.write(String(b, off, len, Charsets.UTF_8)) }
        override fun flush() { writer.flush() }
    }

    /**
     * Captures to a timestamped file in cacheDir first, then copies it to the requested rootfs
     * path, default "photo.jpg".
     */
    private fun handleTermuxCameraPhoto(json: JSONObject): JSONObject {
        val file = json.optString("file", "photo.jpg")
        val cameraId = json.optInt("camera", 0)
        return try {
            val outFile = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
            val result = CameraHelper(context).takePhoto(outFile.absolutePath, cameraId)
            // CameraHelper reports through a string prefix; only "ok:" counts as success, and any
            // other text is returned as the error.
            if (result.startsWith("ok:")) {
                // Copy to rootfs for proot access
                val dest = File(prootManager.rootfsDir, file.removePrefix("/")).canonicalFile
                // The canonical path must lie under the canonical rootfs plus a separator, so
                // "../x.jpg" is rejected, and so is a path that resolves to the rootfs directory
                // itself.
                if (!dest.path.startsWith(prootManager.rootfsDir.canonicalPath + File.separator)) return JSONObject().put("error", "path outside rootfs: $file")
                dest.parentFile?.mkdirs()
                // overwrite = true replaces an existing file at the destination.
                outFile.copyTo(dest, true)
                outFile.delete()
                JSONObject().put("result", "ok: saved to $file")
            } else JSONObject().put("error", result)
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    /**
     * No try/catch here: a clipboard exception reaches handleRequest's catch and becomes an error
     * response.
     */
    private fun handleTermuxClipboardGet() = JSONObject().put("result", ClipboardHelper(context).get())
    /**
     * ClipboardHelper.set always returns "ok", so the result does not show whether the system
     * clipboard was actually set.
     */
    private fun handleTermuxClipboardSet(json: JSONObject) = JSONObject().put("result", ClipboardHelper(context).set(json.optString("text", "")))
    private fun handleTermuxLocation(): JSONObject {
        // getCurrentLocation blocks this IO thread for up to its 30 s default when no last known
        // location exists.
        return try { JSONObject().put("result", LocationHelper(context).getCurrentLocation()) }
        catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    /**
     * Reads static Build fields only; sdk is the integer API level, release the version string.
     */
    private fun handleTermuxDeviceInfo() = JSONObject()
        .put("model", android.os.Build.MODEL)
        .put("manufacturer", android.os.Build.MANUFACTURER)
        .put("brand", android.os.Build.BRAND)
        .put("device", android.os.Build.DEVICE)
        .put("sdk", android.os.Build.VERSION.SDK_INT)
        .put("release", android.os.Build.VERSION.RELEASE)
        .put("board", android.os.Build.BOARD)

    private fun handleTermuxNotification(json: JSONObject): JSONObject {
        return try {
            val title = json.optString("title", "Notification")
            val content = json.optString("content", "")
            // A request may pass "id" to post a new notification or reuse one; posting with an id
            // already shown replaces that notification.
            val id = json.optInt("id", 42)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // The channel is created before building, because a Notification.Builder with a
            // channel id needs that channel to exist.
            nm.createNotificationChannel(android.app.NotificationChannel("termux_bridge", "Bridge", android.app.NotificationManager.IMPORTANCE_DEFAULT))
            val n = android.app.Notification.Builder(context, "termux_bridge")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(content).build()
            nm.notify(id, n)
            JSONObject().put("result", "ok")
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxCalendarList(json: JSONObject): JSONObject {
        return try {
            val now = System.currentTimeMillis()
            val from = json.optLong("from", now)
            // Defaults to a window from now to 30 days ahead: 30 * 24 * 3600 * 1000 =
            // 2,592,000,000 ms.
            val to = json.optLong("to", now + 30L * 24 * 3600 * 1000)
            // Both bounds are inclusive and apply to dtstart only, so an event starting before
            // "from" is left out even if it is still running.
            val cursor = context.contentResolver.query(
                android.provider.CalendarContract.Events.CONTENT_URI,
                arrayOf("_id", "title", "dtstart", "dtend"),
                "dtstart >= ? AND dtstart <= ?", arrayOf("$from", "$to"), "dtstart ASC"
            )
            val events = JSONArray()
            // use closes the cursor; a null cursor gives an empty events array.
            cursor?.use { c ->
                while (c.moveToNext()) {
                    events.put(JSONObject()
                        .put("id", c.getLong(c.getColumnIndex("_id")))
                        .put("title", c.getString(c.getColumnIndex("title")))
                        .put("start", c.getLong(c.getColumnIndex("dtstart")))
                        .put("end", c.getLong(c.getColumnIndex("dtend"))))
                }
            }
            JSONObject().put("events", events)
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxCalendarInsert(json: JSONObject): JSONObject {
        return try {
            val title = json.optString("title", "")
            val desc = json.optString("description", "")
            val location = json.optString("location", "")
            val start = json.optLong("start", System.currentTimeMillis())
            // End defaults to one hour after start (3,600,000 ms).
            val end = json.optLong("end", start + 3600000)
            val calId = json.optLong("calendar_id", 1)
            val values = android.content.ContentValues().apply {
                put(android.provider.CalendarContract.Events.CALENDAR_ID, calId)
                put(android.provider.CalendarContract.Events.TITLE, title)
                put(android.provider.CalendarContract.Events.DESCRIPTION, desc)
                put(android.provider.CalendarContract.Events.EVENT_LOCATION, location)
                put(android.provider.CalendarContract.Events.DTSTART, start)
                put(android.provider.CalendarContract.Events.DTEND, end)
                // The device's default timezone id is stored with the event.
                put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().id)
            }
            val uri = context.contentResolver.insert(android.provider.CalendarContract.Events.CONTENT_URI, values)
            // The new event id is the last segment of the returned URI; a null URI or a
            // non-numeric segment gives -1.
            JSONObject().put("id", uri?.lastPathSegment?.toLongOrNull() ?: -1)
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxBatteryStatus(): JSONObject {
        return try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
            // Registering a null receiver for the sticky battery broadcast returns the current
            // battery Intent without registering anything.
            val batteryStatus = context.registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val status = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) ?: -1
            val plugged = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            // EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2.
            val temp = (batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
            JSONObject()
                .put("percentage", level)
                .put("status", when(status) {
                    android.os.BatteryManager.BATTERY_STATUS_CHARGING -> "CHARGING"
                    android.os.BatteryManager.BATTERY_STATUS_DISCHARGING -> "DISCHARGING"
                    android.os.BatteryManager.BATTERY_STATUS_FULL -> "FULL"
                    android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "NOT_CHARGING"
                    else -> "UNKNOWN"
                })
                .put("plugged", when(plugged) {
                    android.os.BatteryManager.BATTERY_PLUGGED_AC -> "AC"
                    android.os.BatteryManager.BATTERY_PLUGGED_USB -> "USB"
                    android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS -> "WIRELESS"
                    else -> "UNPLUGGED"
                })
                .put("temperature", temp)
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxVibrate(json: JSONObject): JSONObject {
        return try {
            // Duration is in milliseconds with a 200 ms default.
            val duration = json.optLong("duration", 200)
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            v.vibrate(android.os.VibrationEffect.createOneShot(duration, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            JSONObject().put("result", "ok")
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxTorch(json: JSONObject): JSONObject {
        return try {
            val enabled = json.optBoolean("enabled", true)
            val cam = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
            // The torch is toggled on the first camera id listed; no camera gives an error
            // response.
            val camId = cam.cameraIdList.firstOrNull()
            if (camId == null) return JSONObject().put("error", "no camera")
            cam.setTorchMode(camId, enabled)
            JSONObject().put("result", if (enabled) "on" else "off")
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxVolume(json: JSONObject): JSONObject {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            // Defaults to the music stream; "stream" takes the AudioManager stream constant as an
            // integer.
            val stream = json.optInt("stream", android.media.AudioManager.STREAM_MUSIC)
            val volume = json.optInt("volume", -1)
            // A volume of 0 or more sets the level with no flags, so no system volume UI is shown;
            // a missing or negative value turns the call into a query.
            if (volume >= 0) {
                am.setStreamVolume(stream, volume, 0)
                return JSONObject().put("result", "ok")
            }
            JSONObject().put("volume", am.getStreamVolume(stream)).put("max", am.getStreamMaxVolume(stream))
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    /**
     * connectionInfo is deprecated but still read for SSID, BSSID, IP, RSSI, link speed and
     * frequency.
     */
    @Suppress("DEPRECATION")
    private fun handleTermuxWifiConnectionInfo(): JSONObject {
        return try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
            val info = wm.connectionInfo
            // ipAddress holds the first octet in its lowest byte, so the shifts print it in order;
            // 0x0100A8C0 prints as 192.168.0.1.
            val ip = info.ipAddress.let { ip ->
                "${ip and 0xff}.${(ip shr 8) and 0xff}.${(ip shr 16) and 0xff}.${(ip shr 24) and 0xff}"
            }
            JSONObject()
                .put("bssid", info.bssid ?: "")
                .put("ssid", info.ssid ?: "")
                .put("ip", ip)
                .put("rssi", info.rssi)
                .put("link_speed", info.linkSpeed)
                .put("frequency", info.frequency)
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxToast(json: JSONObject): JSONObject {
        return try {
            val text = json.optString("text", "")
            val isShort = json.optBoolean("short", true)
            // The toast is posted to the main looper, because Toast must be shown from a looper
            // thread; the handler returns "ok" without waiting for it to appear.
            Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(context, text,
                    if (isShort) android.widget.Toast.LENGTH_SHORT else android.widget.Toast.LENGTH_LONG).show()
            }
            JSONObject().put("result", "ok")
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxShare(json: JSONObject): JSONObject {
        return try {
            val text = json.optString("text", "")
            // The share Intent carries plain text; both it and the chooser get NEW_TASK because
            // the bridge context is not an activity.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(Intent.createChooser(intent, "Share")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            JSONObject().put("result", "ok")
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    private fun handleTermuxTtsSpeak(json: JSONObject): JSONObject {
        return try {
            val text = json.optString("text", "")
            if (text.isBlank()) return JSONObject().put("error", "no text")
            // Waits up to 5 s for the engine to report SUCCESS; a failed or late init shuts the
            // engine down and returns an error.
            val latch = java.util.concurrent.CountDownLatch(1)
            val tts = android.speech.tts.TextToSpeech(context) { status ->
                if (status == android.speech.tts.TextToSpeech.SUCCESS) latch.countDown()
            }
            if (!latch.await(5, java.util.concurrent.TimeUnit.SECONDS)) { tts.shutdown(); return JSONObject().put("error", "TTS init failed") }
            tts.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "termux-tts")
            // Blocks for an estimate of speaking time, 80 ms per character clamped to 1–30 s: 50
            // characters wait 4 s and 5 characters wait 1 s. The engine is shut down afterwards,
            // so longer speech is cut at 30 s.
            Thread.sleep((text.length * 80L).coerceIn(1000L, 30000L))
            tts.shutdown()
            JSONObject().put("result", "ok")
        } catch (e: Exception) { JSONObject().put("error", e.message) }
    }

    // ── Shizuku (rish) ──────────────────────────────────────────────────────

    private fun rishDir(): File = File(context.filesDir, "rish")

    /** Extract rish + rish_shizuku.dex from assets to internal storage if not yet present. */
    private fun ensureRish(): String? {
        val dir = rishDir()
        val rishFile = File(dir, "rish")
        val dexFile = File(dir, "rish_shizuku.dex")
        // Extraction runs only when either file is missing; once both exist, the path is returned
        // at once.
        if (rishFile.exists() && dexFile.exists()) return rishFile.absolutePath
        try {
            dir.mkdirs()
            // Both assets are copied into filesDir/rish so they can be run from app storage.
            context.assets.open("rish/rish").use { it.copyTo(rishFile.outputStream()) }
            context.assets.open("rish/rish_shizuku.dex").use { it.copyTo(dexFile.outputStream()) }
            // Owner-only executable for the launcher; the dex is made read-only.
            rishFile.setExecutable(true, true)
            dexFile.setWritable(false)
            return rishFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract rish assets", e)
            // A null return makes handleShizuku answer with its "not found" error.
            return null
        }
    }

    /**
     * Runs "command" through rish and reports exitCode, stdout and stderr; the exit code is read
     * from a marker line printed after the command, with the process exit status as the fallback.
     */
    private fun handleShizuku(json: JSONObject): JSONObject {
        val command = json.optString("command", "").trim()
        if (command.isBlank()) return JSONObject().put("error", "missing 'command' field")

        val rishPath = ensureRish()
            ?: return JSONObject().put("error", "Shizuku not found. Install Shizuku app from Play Store and start it via Wireless Debugging.")

        try {
            val env = mapOf(
                "RISH_APPLICATION_ID" to context.packageName,
            )
            // nanoTime makes the marker differ per call, so ordinary command output is unlikely to
            // contain it.
            val marker = "__PRIVIMEX_SHIZUKU_EXIT_${System.nanoTime()}__"
            // The command is single-quoted for an inner sh -c; its status is then printed on a new
            // line after the marker. For `echo hi` stdout ends "hi\n\n<marker>0\n".
            val wrapped = "sh -c ${shellQuote(command)}; code=$?; printf '\\n$marker%s\\n' \"\$code\""
            // stdout and stderr are kept separate so both can be returned and both searched for
            // the marker.
            val pb = ProcessBuilder("sh", rishPath, "-c", wrapped).redirectErrorStream(false)
            pb.environment().putAll(env)
            val proc = pb.start()
            var stderr = ""
            // stderr is drained on its own thread while this thread reads stdout, so neither pipe
            // can fill and stall the child.
            val stderrReader = kotlin.concurrent.thread { stderr = proc.errorStream.bufferedReader().use { it.readText() } }
            val stdout = proc.inputStream.bufferedReader().use { it.readText() }
            // join waits for the stderr thread's write to stderr before that value is used.
            stderrReader.join()
            var exit = proc.waitFor()
            val stdoutWithMarker = stripExitSentinel(stdout, marker)
            val stderrWithMarker = stripExitSentinel(stderr, marker)
            // The marker is looked for in stdout first, then in stderr.
            val markerExit = stdoutWithMarker.exitCode ?: stderrWithMarker.exitCode
            val cleanStdout = stdoutWithMarker.output
            val cleanStderr = stderrWithMarker.output
            // The marker's code replaces the process exit status whenever it was found and parsed.
            if (markerExit != null) exit = markerExit
            // When the command failed silently, a stderr line is made up so the caller still sees
            // why, e.g. "shizuku: command failed with exit 1".
            val effectiveStderr = if (cleanStderr.isBlank() && exit != 0) {
                "shizuku: command failed with exit $exit\n"
            } else {
                cleanStderr
            }

            return JSONObject()
                .put("exitCode", exit)
                .put("stdout", cleanStdout)
                .put("stderr", effectiveStderr)
        } catch (e: Exception) {
            // Exceptions from starting or reading the process become an error response with no
            // exitCode.
            return JSONObject().put("error", e.message)
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '"'"', so it's becomes
     * 'it'"'"'s' and reaches the shell unchanged.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\"'\"'") + "'"

    /**
     * Output with the marker line removed, plus the exit code parsed from that line, or null when
     * no marker was present.
     */
    private data class SentinelResult(
        val output: String,
        val exitCode: Int?,
    )

    /**
     * Uses the last occurrence of the sentinel; the first line after it must be an integer, and
     * the output is cut before the sentinel with trailing newlines removed. "hi\n\nM0\n" with
     * sentinel "M" gives output "hi" and code 0.
     */
    private fun stripExitSentinel(value: String, sentinel: String): SentinelResult {
        val idx = value.lastIndexOf(sentinel)
        if (idx < 0) return SentinelResult(value, null)
        val tail = value.substring(idx + sentinel.length)
        val code = tail.lineSequence().firstOrNull()?.trim()?.toIntOrNull()
        return SentinelResult(value.substring(0, idx).trimEnd('\n', '\r'), code)
    }

    /**
     * Pairs the system clipboard with a copy in SharedPreferences; set writes both, get prefers
     * the system clipboard and falls back to the stored copy.
     */
    class ClipboardHelper(private val context: Context) {
        fun get(): String {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = cm.primaryClip
            val systemValue = clip?.getItemAt(0)?.text?.toString()
            // An empty or missing system clip falls back to the last text stored by set, or an
            // empty string.
            if (!systemValue.isNullOrEmpty()) return systemValue
            return prefs().getString(KEY_TEXT, "") ?: ""
        }

        fun set(text: String): String {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val handler = Handler(android.os.Looper.getMainLooper())
            // Stored before the system clipboard is touched, so get can still return the text when
            // the system clipboard reads back empty.
            prefs().edit().putString(KEY_TEXT, text).apply()
            // On the main thread the clip is set directly; on any other thread it is posted to the
            // main looper.
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                cm.setPrimaryClip(android.content.ClipData.newPlainText("bsh", text))
            } else {
                val latch = java.util.concurrent.CountDownLatch(1)
                handler.post {
                    try { cm.setPrimaryClip(android.content.ClipData.newPlainText("bsh", text)) }
                    finally { latch.countDown() }
                }
                // Waits at most 2 s for the posted update; a timeout still returns "ok".
                latch.await(2, java.util.concurrent.TimeUnit.SECONDS)
            }
            return "ok"
        }

        /**
         * Private SharedPreferences file holding the stored clipboard copy under KEY_TEXT.
         */
        private fun prefs(): SharedPreferences =
            context.getSharedPreferences("device_bridge_clipboard", Context.MODE_PRIVATE)

        companion object {
            private const val KEY_TEXT = "text"
        }
    }

    class LocationHelper(private val context: Context) {
        /**
         * JvmOverloads lets BeanShell scripts call getCurrentLocation() with the 30 s default
         * timeout.
         */
        @JvmOverloads
        fun getCurrentLocation(timeoutSec: Long = 30): String {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // A cached passive fix returns at once, with no update request and no wait.
            val lastLoc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            if (lastLoc != null) return "${lastLoc.latitude},${lastLoc.longitude} accuracy=${lastLoc.accuracy}m"
            val latch = java.util.concurrent.CountDownLatch(1)
            // One-slot array so the listener callback can hand the Location back to this method.
            val result = arrayOfNulls<android.location.Location>(1)
            val listener = @Suppress("DEPRECATION")
            object : android.location.LocationListener {
                // The first fix fills the slot, releases the waiting thread and unregisters the
                // listener.
                override fun onLocationChanged(location: android.location.Location) {
                    result[0] = location
                    latch.countDown()
                    lm.removeUpdates(this)
                }
                override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            try {
                // The update request is posted to the main looper, because requestLocationUpdates
                // without a Looper argument needs to run on a looper thread.
                Handler(android.os.Looper.getMainLooper()).post {
                    try {
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, listener)
                    } catch (_: Exception) {}
                }
                // Waits up to timeoutSec; the listener is removed afterwards whether or not a fix
                // arrived.
                latch.await(timeoutSec, java.util.concurrent.TimeUnit.SECONDS)
                lm.removeUpdates(listener)
            } catch (_: Exception) {}
            // No fix within the timeout, or an error while requesting, gives the string
            // "unavailable".
            val loc = result[0] ?: return "unavailable"
            // Format is "lat,lon accuracy=Nm", e.g. "51.5,-0.12 accuracy=20.0m".
            return "${loc.latitude},${loc.longitude} accuracy=${loc.accuracy}m"
        }
    }

    class CameraHelper(private val context: Context) {
        /**
         * Returns a status string starting with "ok:" or "error:"; handleTermuxCameraPhoto relies
         * on the "ok:" prefix.
         */
        @JvmOverloads
        fun takePhoto(outPath: String, cameraId: Int = 0, timeoutSec: Long = 15): String {
            var camera: android.hardware.Camera? = null
            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return "error: CAMERA permission is not granted"
                }
                val app = context.applicationContext as? PriviMexApp
                // Capture is refused unless the app currently has a live foreground activity
                // reference.
                if (app?.currentActivity?.get() == null) {
                    return "error: camera requires PriviMex foreground activity; open the app before capture"
                }
                @Suppress("DEPRECATION")
                camera = android.hardware.Camera.open(cameraId)
                // The camera needs a preview target before startPreview; an off-screen
                // SurfaceTexture serves since no preview is shown.
                camera.setPreviewTexture(android.graphics.SurfaceTexture(0))
                val params = camera.parameters
                val sizes = params.supportedPictureSizes
                if (sizes != null && sizes.isNotEmpty()) {
                    // Picks the largest pixel area; for 4000x3000 and 1920x1080 it chooses
                    // 4000x3000.
                    val best = sizes.maxByOrNull { it.width * it.height }!!
                    params.setPictureSize(best.width, best.height)
                    camera.parameters = params
                }
                camera.startPreview()
                // Preview runs for 1.5 s before capture.
                Thread.sleep(1500)
                val latch = java.util.concurrent.CountDownLatch(1)
                var data: ByteArray? = null
                // takePicture is asynchronous; the JPEG callback stores the bytes and releases the
                // latch.
                camera.takePicture(null, null, android.hardware.Camera.PictureCallback { d, _ -> data = d; latch.countDown() })
                latch.await(timeoutSec, java.util.concurrent.TimeUnit.SECONDS)
                try { camera.release() } catch (e: Exception) {}
                // A missing or empty buffer after the wait is reported as a timeout.
                if (data == null || data!!.isEmpty()) return "error: capture timeout or empty"
                File(outPath).also { it.parentFile?.mkdirs() }.writeBytes(data!!)
                return "ok: ${data!!.size} bytes saved to $outPath"
            } catch (e: Exception) {
                // Releases the camera on the error path so a later open does not fail as busy.
                try { camera?.release() } catch (_: Exception) {}
                return "error: ${e.message ?: e.javaClass.simpleName}"
            }
        }

        /**
         * Same permission and foreground checks as takePhoto; the camera is opened only to read
         * its preview and picture sizes and the camera count.
         */
        @JvmOverloads
        fun info(cameraId: Int = 0): String {
            var camera: android.hardware.Camera? = null
            return try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return "error: CAMERA permission is not granted"
                }
                val app = context.applicationContext as? PriviMexApp
                if (app?.currentActivity?.get() == null) {
                    return "error: camera requires PriviMex foreground activity; open the app before camera info"
                }
                @Suppress("DEPRECATION")
                camera = android.hardware.Camera.open(cameraId)
                val params = camera.parameters
                "preview=${params.previewSize.width}x${params.previewSize.height} pic=${params.pictureSize.width}x${params.pictureSize.height} cameras=${android.hardware.Camera.getNumberOfCameras()}"
            } catch (e: Exception) {
                "error: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // Runs for every outcome, including the early returns, where camera is still null.
                try { camera?.release() } catch (e: Exception) {}
            }
        }
    }

    class AudioHelper(private val context: Context) {
        /**
         * Blocks the calling thread for durationSec seconds while recording AAC audio in an MPEG-4
         * file at outPath.
         */
        @JvmOverloads
        fun record(outPath: String, durationSec: Int = 5): String {
            return try {
                // API 31 and above uses the context constructor; older levels use the deprecated
                // no-argument one.
                @Suppress("DEPRECATION")
                val rec = if (android.os.Build.VERSION.SDK_INT >= 31) android.media.MediaRecorder(context) else android.media.MediaRecorder()
                // The setup calls follow the order MediaRecorder requires: source, output format,
                // encoder, then file, before prepare.
                rec.setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                rec.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
                rec.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
                rec.setOutputFile(outPath)
                rec.prepare(); rec.start()
                Thread.sleep(durationSec * 1000L)
                rec.stop(); rec.release()
                "ok: recorded ${durationSec}s to $outPath"
            } catch (e: Exception) { "error: ${e.message}" }
        }
    }

    class SensorHelper(private val context: Context) {
        /**
         * Reads one event from the default sensor of the given type and returns its values as
         * comma-separated text, e.g. "0.1,9.8,0.2", or "timeout".
         */
        @JvmOverloads
        fun read(sensorType: Int, timeoutSec: Long = 5): String {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // A sensor type the device lacks returns a message at once.
            val sensor = sm.getDefaultSensor(sensorType) ?: return "sensor not available"
            val latch = java.util.concurrent.CountDownLatch(1)
            val result = arrayOfNulls<FloatArray>(1)
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // The values are copied so they stay valid after the callback returns.
                    result[0] = event.values.copyOf()
                    latch.countDown()
                    sm.unregisterListener(this)
                }
                override fun onAccuracyChanged(sensor: android.hardware.Sensor?, accuracy: Int) {}
            }
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            latch.await(timeoutSec, java.util.concurrent.TimeUnit.SECONDS)
            // Unregisters again in case no event arrived before the timeout.
            sm.unregisterListener(listener)
            val vals = result[0] ?: return "timeout"
            return vals.joinToString(",")
        }
    }
}
