/*
 * Turns the Codex state, the OC gateway state, the OpenCode state and an app suffix into one
 * notification status line. It adds one marker for each running or starting process and joins the
 * markers with a middle dot.
 */
package app.privimex.service

import app.privimex.R
import app.privimex.data.GatewayState
import app.privimex.data.GatewayStatus

/**
 * Builds the notification status line; falls back to the stopped text when nothing is active.
 */
internal class GatewayServiceOnCreateNotificationTextClosure(
    private val service: GatewayService,
) : suspend (Triple<GatewayState, Boolean, Boolean>, Boolean, Boolean, String) -> String {
    override suspend fun invoke(
        states: Triple<GatewayState, Boolean, Boolean>,
        openCodeRunning: Boolean,
        openCodeStarting: Boolean,
        appSuffix: String,
    ): String {
        val (gatewayState, codexRunning, codexStarting) = states
        val parts = mutableListOf<String>()

        if (codexRunning) {
            parts.add("Codex ✓")
        } else if (codexStarting) {
            parts.add("Codex…")
        }

        // Statuses other than the three listed add no OC part.
        when (gatewayState.status) {
            GatewayStatus.RUNNING -> parts.add("OC ✓ ${service.formatUptime(gatewayState.uptime)}")
            GatewayStatus.STARTING -> parts.add("OC…")
            GatewayStatus.ERROR -> parts.add("OC ✗")
            else -> {}
        }

        if (openCodeRunning) {
            parts.add("OpenCode ✓")
        } else if (openCodeStarting) {
            parts.add("OpenCode…")
        }

        if (appSuffix.isNotEmpty()) {
            parts.add(appSuffix)
        }

        // For example, Codex running, gateway starting and an empty suffix give "Codex ✓ · OC…".
        // With nothing running or starting and an empty suffix, the stopped string resource is
        // returned.
        return if (parts.isEmpty()) service.getString(R.string.notification_stopped)
        else parts.joinToString(" · ")
    }
}
