/*
 * Runs the gateway as a foreground service that acts on start, stop and restart intents sent
 * through the companion helpers. Each intent goes through runAction, which bumps a shared token.
 * setDesiredRunningAndWatchdog, handleStartupOutcome and the stop path then act only for the
 * newest token, and older actions see isActionCurrent return false. While the gateway is desired
 * running, a watchdog coroutine checks its status every 30 seconds and issues a fresh start when
 * it has stopped or failed and no action is under way. ProcessManager flows feed the text of the
 * ongoing notification and a separate pairing-request notification.
 */
package app.privimex.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.privimex.MainActivity
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.analytics.AnalyticsManager
import app.privimex.data.GatewayStatus
import app.privimex.data.PairingRequest
import app.privimex.data.PreferencesManager
import app.privimex.proot.ProcessManager
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Foreground service that starts, restarts and stops the gateway processes, shows their status
 * in an ongoing notification and restarts the gateway through a watchdog while it is desired running.
 */
class GatewayService : Service() {

    /**
     * START, RESTART and STOP tag the action under way in actionJobType; the watchdog treats any
     * non-null type as an action in progress.
     */
    enum class GatewayActionType { START, RESTART, STOP }

    /**
     * SupervisorJob keeps one failing child (an action, the watchdog or a collector) from
     * cancelling the others; all of them start on the main thread unless they switch dispatchers.
     */
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val app get() = application as PriviMexApp
    internal val pm: ProcessManager get() = app.processManager
    internal val prefs: PreferencesManager get() = app.preferencesManager
    internal val analytics: AnalyticsManager get() = app.analyticsManager

    /**
     * Incremented once per runAction; an action keeps the value it was given and stays current
     * only until a later action increments it again.
     */
    private val actionToken = AtomicLong(0)
    private var actionJob: Job? = null
    @Volatile internal var actionJobType: GatewayActionType? = null
    /**
     * In-memory copy of the flag that is persisted as gatewayWasRunning; the watchdog reads it on
     * every tick.
     */
    @Volatile private var desiredRunning = false
    /**
     * Null or finished means there is no watchdog; setDesiredRunningAndWatchdog keeps at most one
     * active.
     */
    @Volatile private var watchdogJob: Job? = null
    /**
     * Set by every onStartCommand and cleared only when a current stop leaves the foreground;
     * updateNotification posts only while it is true.
     */
    @Volatile private var foreground = false
    /**
     * The last text given to updateNotification, kept even outside the foreground so the next
     * start command can show it right away.
     */
    @Volatile private var notificationText: String? = null
    /**
     * Set by any non-stop start command; while it is set, a stopped text is held back so the
     * notification keeps saying starting until the gateway leaves stopped.
     */
    @Volatile private var startPending = false
    private val nm get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Creating a channel whose id already exists only refreshes its name and description, so
        // doing this on every create does not duplicate channels.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.notification_channel_description) },
        )
        // High importance lets pairing requests alert, unlike the low-importance channel for
        // ongoing status.
        nm.createNotificationChannel(
            NotificationChannel(PAIRING_CHANNEL_ID, getString(R.string.pairing_notification_channel), NotificationManager.IMPORTANCE_HIGH),
        )
        serviceScope.launch {
            // Gateway state and the two Codex flags are merged first. That result is then combined
            // with the two OpenCode flags and a one-shot empty string, which combine keeps as its
            // latest value, to produce the notification text.
            val gatewayAndCodex = combine(
                pm.gatewayState, pm.codexWebLocalRunning, pm.codexWebLocalStarting, GatewayServiceOnCreateGatewayAndCodexClosure(),
            )
            // distinctUntilChanged drops repeats of the same text, and collectLatest abandons an
            // update still in progress when a newer text arrives.
            combine(gatewayAndCodex, pm.openCodeRunning, pm.openCodeStarting, flowOf(""), GatewayServiceOnCreateNotificationTextClosure(this@GatewayService))
                .distinctUntilChanged()
                .collectLatest(GatewayServiceOnCreateUpdateNotificationClosure(this@GatewayService))
        }
        serviceScope.launch { pm.pairingRequests.collect(GatewayServiceOnCreatePairingNotificationClosure(this@GatewayService)) }
    }

    /**
     * startForegroundService requires a call to startForeground soon after, so every command, stop
     * included, posts the notification before its action is dispatched.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        foreground = true
        // A null intent, delivered when the system recreates this sticky service, counts as a
        // start.
        startPending = intent?.action != ACTION_STOP
        // Example: if notificationText equals the stopped string, a start shows the starting
        // string; if a running text was saved earlier, that text is shown again.
        val text = if (intent?.action == ACTION_STOP) getString(R.string.notification_stopping)
        else notificationText?.takeUnless { it == getString(R.string.notification_stopped) } ?: getString(R.string.notification_starting)
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // A null or unknown action falls through to the start branch with startCodex false and
        // startOpenClaw true, which are the same defaults the extras use.
        when (intent?.action) {
            // Stop runs as an action too, so it supersedes any start or restart in progress, and
            // its token guards the steps below.
            ACTION_STOP -> runAction(GatewayActionType.STOP, startId) { token, _ ->
                setDesiredRunningAndWatchdog(false, token)
                // Runs only after desired running is cleared and the watchdog is cancelled, so no
                // watchdog tick can restart the processes that are being stopped.
                pm.stopAll()
                withContext(Dispatchers.Main) {
                    // A start sent while stopAll was running holds a newer token; skipping these
                    // steps keeps that start's service alive and in the foreground.
                    if (isActionCurrent(token)) {
                        foreground = false
                        ServiceCompat.stopForeground(this@GatewayService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    }
                }
            }
            // The restart closure supplies the restart settings; no extras are read from the
            // intent here.
            ACTION_RESTART -> runAction(GatewayActionType.RESTART, startId) { token, _ ->
                GatewayServiceHandleRestartClosure(this, token).invoke()
            }
            else -> startGateway(
                startId,
                intent?.getBooleanExtra(EXTRA_START_CODEX, false) ?: false,
                intent?.getBooleanExtra(EXTRA_START_OPENCLAW, true) ?: true,
            )
        }
        // START_STICKY has the system recreate the service after it is killed, with a null intent
        // that starts the gateway using the default settings.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends the watchdog, any running action and both flow collectors.
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Watchdog restarts also come through here, so they supersede a running action exactly as a
     * start command does.
     */
    private fun startGateway(startId: Int, startCodex: Boolean, startOpenClaw: Boolean) =
        runAction(GatewayActionType.START, startId) { token, _ ->
            GatewayServiceHandleStartClosure(this, token, app, startCodex, startOpenClaw).invoke()
        }

    /** Supersedes the current action (see [GatewayServiceRunActionClosure]) and runs [block] with a new token. */
    private fun runAction(type: GatewayActionType, startId: Int, block: suspend (actionToken: Long, startId: Int) -> Unit) {
        // The previous job and type are read before the token changes so the new action can be
        // told which action it supersedes.
        val previous = actionJob
        val previousType = actionJobType
        // From this point on, every earlier action's token is stale.
        val token = actionToken.incrementAndGet()
        actionJobType = type
        actionJob = serviceScope.launch(
            block = GatewayServiceRunActionClosure(type, previous, token, this, previousType, block, startId),
        )
    }

    /**
     * Example: an action holding token 4 stays current until the next runAction moves the counter
     * to 5.
     */
    internal fun isActionCurrent(token: Long): Boolean = actionToken.get() == token

    /** Saves whether the gateway should run and starts or cancels the watchdog; false when [token] is stale. */
    internal suspend fun setDesiredRunningAndWatchdog(running: Boolean, token: Long): Boolean {
        // A stale action changes nothing, not even the saved preference.
        if (!isActionCurrent(token)) return false
        desiredRunning = running
        // Suspends while the flag is persisted; another action can begin in the meantime, and the
        // final check reports that.
        prefs.setGatewayWasRunning(running)
        if (running) {
            // Launches only when no watchdog is active, so repeated calls with true do not stack
            // watchdogs.
            if (watchdogJob?.isActive != true) watchdogJob = serviceScope.launch { watchdog() }
        } else {
            watchdogJob?.cancel()
            watchdogJob = null
        }
        // False here means the state was written but a newer action began during the write, which
        // lets the caller drop its remaining work.
        return isActionCurrent(token)
    }

    /**
     * Discards the result, so the caller cannot tell whether its token had gone stale.
     */
    internal suspend fun markDesiredRunningAndScheduleWatchdog(token: Long) {
        setDesiredRunningAndWatchdog(true, token)
    }

    /** Starts the gateway again when it stopped or failed while desired running and no action is under way. */
    private suspend fun watchdog() {
        // The loop ends when the scope is cancelled; cancelling watchdogJob also ends it at the
        // delay.
        while (serviceScope.isActive) {
            delay(WATCHDOG_INTERVAL_MS)
            val status = pm.gatewayState.value.status
            // Example: desired running, no action and status ERROR triggers a restart; the same
            // state with an action in progress, or with status RUNNING, waits for the next tick.
            if (shouldWatchdogRestart(desiredRunning, actionJobType != null, status)) {
                Log.w(TAG, "Gateway is $status while desired running; watchdog restarts it")
                analytics.logEvent("gateway_watchdog_restart", mapOf("status" to status.name))
                // Passes startId 0 because no start command exists, and starts OpenClaw but not
                // Codex.
                startGateway(0, startCodex = false, startOpenClaw = true)
            }
        }
    }

    /**
     * Waits for the first RUNNING, ERROR or STOPPED state; on timeout it returns whatever status
     * is current, which may still be non-terminal.
     */
    internal suspend fun awaitGatewayStartupTerminalState(timeoutMs: Long): GatewayStatus =
        withTimeoutOrNull(timeoutMs) { pm.gatewayState.first { it.status in TERMINAL_STATES }.status }
            ?: pm.gatewayState.value.status

    internal fun handleStartupOutcome(status: GatewayStatus, token: Long) {
        // A superseded start neither logs an outcome nor touches the notification.
        if (!isActionCurrent(token)) return
        val success = status == GatewayStatus.RUNNING
        analytics.logActionOutcome("gateway_start", success)
        if (success) return
        // Cleared before updateNotification so the start-pending rule does not hold back the
        // stopped text.
        startPending = false
        Log.w(TAG, "Gateway startup ended in $status")
        updateNotification(
            getString(
                when (status) {
                    // ERROR and STOPPED get their own texts; any other status, such as a
                    // non-terminal one returned after the timeout, shows the waiting text.
                    GatewayStatus.ERROR -> R.string.notification_error
                    GatewayStatus.STOPPED -> R.string.notification_stopped
                    else -> R.string.notification_waiting
                },
            ),
        )
    }

    internal fun updateNotification(text: String) {
        // A start keeps the starting text until the status moves on from stopped.
        if (startPending && text == getString(R.string.notification_stopped)) return
        // Any text that gets past the check clears the start hold, so a later stopped status is
        // shown.
        startPending = false
        notificationText = text
        // The text is still recorded outside the foreground, but nothing is posted, so a
        // notification removed by stop is not brought back.
        if (!foreground) return
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        // Request code 1 and an explicit ACTION_STOP intent give the stop button its own pending
        // intent, which sends a stop command to this service.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, GatewayService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(R.drawable.ic_stop, getString(R.string.notification_action_stop), stop)
            .build()
    }

    /**
     * SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * Shows the two largest units: 3725 gives "1h 2m" with seconds dropped, 125 gives "2m 5s", and
     * 42 gives "42s".
     */
    internal fun formatUptime(seconds: Long): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return when {
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m ${s}s"
            else -> "${s}s"
        }
    }

    /**
     * Each request becomes one inbox line, with the channel followed by the username, or by the
     * code when the username is blank. The fixed id means each call replaces the previous pairing
     * notification.
     */
    internal fun postPairingNotification(requests: List<PairingRequest>) {
        val notification = NotificationCompat.Builder(this, PAIRING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.pairing_notification_title))
            .setContentText(getString(R.string.pairing_notification_text, requests.size))
            .setStyle(
                NotificationCompat.InboxStyle().also { style ->
                    requests.forEach { style.addLine("${it.channel}: ${it.username.ifBlank { it.code }}") }
                },
            )
            .setContentIntent(openAppIntent())
            .setAutoCancel(true)
            .build()
        nm.notify(PAIRING_NOTIFICATION_ID, notification)
    }

    /**
     * Removes only the pairing notification; the ongoing status notification has its own id.
     */
    internal fun cancelPairingNotification() {
        nm.cancel(PAIRING_NOTIFICATION_ID)
    }

    companion object {
        private const val TAG = "GatewayService"
        const val ACTION_START = "app.privimex.action.START"
        const val ACTION_STOP = "app.privimex.action.STOP"
        const val ACTION_RESTART = "app.privimex.action.RESTART"
        private const val EXTRA_START_CODEX = "start_codex"
        private const val EXTRA_START_OPENCLAW = "start_openclaw"
        private const val CHANNEL_ID = "gateway_service"
        private const val PAIRING_CHANNEL_ID = "pairing_requests"
        /**
         * Separate ids keep the pairing notification from replacing the foreground one.
         */
        internal const val NOTIFICATION_ID = 1
        internal const val PAIRING_NOTIFICATION_ID = 2
        /**
         * A gateway that fails just after a tick can wait up to this long before the watchdog
         * starts it again.
         */
        internal const val WATCHDOG_INTERVAL_MS = 30_000L
        /**
         * The states a startup wait ends on: RUNNING counts as success, and the other two count as
         * failure.
         */
        private val TERMINAL_STATES = setOf(GatewayStatus.RUNNING, GatewayStatus.ERROR, GatewayStatus.STOPPED)

        /** The watchdog restarts only a gateway that is desired running, idle and stopped or failed. */
        internal fun shouldWatchdogRestart(desired: Boolean, actionRunning: Boolean, status: GatewayStatus): Boolean =
            desired && !actionRunning && (status == GatewayStatus.STOPPED || status == GatewayStatus.ERROR)

        /**
         * Sent as a foreground-service start; the flags travel as extras that onStartCommand
         * reads.
         */
        fun start(context: Context, startCodex: Boolean = false, startOpenClaw: Boolean = true) = send(
            context,
            intent(context, ACTION_START)
                .putExtra(EXTRA_START_CODEX, startCodex)
                .putExtra(EXTRA_START_OPENCLAW, startOpenClaw),
        )

        /**
         * Also goes through startForegroundService, so a stop can reach a service that is not
         * running yet; that service enters the foreground briefly before it stops.
         */
        fun stop(context: Context) = send(context, intent(context, ACTION_STOP))

        /** Restarts the gateway with the saved settings; Codex always restarts with it (see [GatewayServiceHandleRestartClosure]). */
        @Suppress("UNUSED_PARAMETER")
        fun restart(context: Context, startCodex: Boolean = false) = send(context, intent(context, ACTION_RESTART))

        private fun intent(context: Context, action: String) = Intent(context, GatewayService::class.java).setAction(action)

        private fun send(context: Context, intent: Intent) = ContextCompat.startForegroundService(context, intent)
    }
}
