/*
 * Runs one gateway start request tied to an action token, and re-checks that token after each
 * suspending step so a newer request makes this one stop quietly. The bundle update runs first,
 * and even a failed update still leaves the gateway marked desired-running with a watchdog. Codex
 * is started on its own. The OpenClaw path reads ten preference values, sets desired-running,
 * starts the process and waits up to 120 seconds for a terminal startup state.
 */
package app.privimex.service

import android.util.Log
import app.privimex.PriviMexApp
import app.privimex.proot.BundleUpdateOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Handles Gateway `ACTION_START`: runs the bundle update policy, then starts Codex and/or the
 * full OpenClaw gateway, marks it desired-running with a watchdog and, for the OpenClaw path,
 * awaits the startup outcome ([GatewayService.awaitGatewayStartupTerminalState] /
 * [GatewayService.handleStartupOutcome]).
 */
internal class GatewayServiceHandleStartClosure(
    private val service: GatewayService,
    private val actionToken: Long,
    private val app: PriviMexApp,
    private val startCodex: Boolean,
    private val startOpenClaw: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (!service.isActionCurrent(actionToken)) return
        try {
            val updated = app.setupManager.updateBundleIfNeededWithPolicy(force = false, waitForScheduling = true)
            if (updated.outcome == BundleUpdateOutcome.FAILED) {
                Log.e("GatewayService", "Bundle update policy run failed: ${updated.errorMessage}")
                service.analytics.logEvent("gateway_start_failed", mapOf("reason" to "bundle_update_failed"))
                // Even after a failed update, the gateway stays wanted and watched, but only while
                // this request is still the current one.
                if (service.isActionCurrent(actionToken)) service.markDesiredRunningAndScheduleWatchdog(actionToken)
                return
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine cancels normally instead of being logged
            // as an update failure by the generic handler below.
            throw e
        } catch (e: Exception) {
            Log.e("GatewayService", "Bundle update failed during ACTION_START", e)
            service.analytics.logEvent("gateway_start_failed", mapOf("reason" to "bundle_update_exception"))
            service.analytics.recordNonFatal(
                "gateway_bundle_update_exception",
                e,
                mapOf("phase" to "gateway_handle_start"),
            )
            if (service.isActionCurrent(actionToken)) service.markDesiredRunningAndScheduleWatchdog(actionToken)
            return
        }

        // The update can suspend for a long time, so the token is checked again before anything is
        // started.
        if (!service.isActionCurrent(actionToken)) return
        if (startCodex) {
            service.pm.startCodexWebLocal()
        }
        // Without OpenClaw, the run ends after Codex and desired-running is never set.
        if (!startOpenClaw) return

        // Each first() takes a single current value from a preference flow.
        val provider = service.prefs.apiProvider.first()
        val apiKey = service.prefs.apiKey.first()
        val model = service.prefs.selectedModel.first()
        val channelConfig = service.prefs.channelConfig.first()
        val reasoning = service.prefs.selectedModelReasoning.first()
        val images = service.prefs.selectedModelImages.first()
        val contextWindow = service.prefs.selectedModelContext.first()
        val maxTokens = service.prefs.selectedModelMaxOutput.first()
        val customUrl = service.prefs.openAiCompatibleBaseUrl.first()
        val braveKey = service.prefs.braveSearchApiKey.first()

        val desiredOk = service.setDesiredRunningAndWatchdog(true, actionToken)
        if (!desiredOk) return
        if (!service.isActionCurrent(actionToken)) return
        service.pm.start(provider, apiKey, model, customUrl, channelConfig,
            reasoning, images, contextWindow, maxTokens, braveKey)

        // The token is re-checked after this wait, because another action may have begun during
        // the up to 120_000 ms.
        val startupOutcome = service.awaitGatewayStartupTerminalState(120_000L)
        if (!service.isActionCurrent(actionToken)) return
        service.handleStartupOutcome(startupOutcome, actionToken)
    }
}
