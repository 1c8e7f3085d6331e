/*
 * Runs one gateway restart action as a suspendable closure, reading a snapshot of every setting
 * from prefs, restarting the processes and handing the final startup state to the service. The
 * action token is rechecked after each suspending stretch so a newer action makes this one return
 * quietly.
 */
package app.privimex.service

import kotlinx.coroutines.flow.first

/**
 * Reloads the current settings, restarts the gateway processes and reports
 * the startup outcome, bailing out whenever the action has been superseded.
 */
internal class GatewayServiceHandleRestartClosure(
    private val service: GatewayService,
    private val actionToken: Long,
) : suspend () -> Unit {

    override suspend fun invoke() {
        if (!service.isActionCurrent(actionToken)) return
        // Each first() takes only the current value of its flow, so later settings changes do not
        // affect this restart.
        val apiProvider = service.prefs.apiProvider.first()
        val apiKey = service.prefs.apiKey.first()
        val model = service.prefs.selectedModel.first()
        val channels = service.prefs.channelConfig.first()
        val reasoning = service.prefs.selectedModelReasoning.first()
        val images = service.prefs.selectedModelImages.first()
        val ctx = service.prefs.selectedModelContext.first().toInt()
        val maxOut = service.prefs.selectedModelMaxOutput.first().toInt()
        val ocBaseUrl = service.prefs.openAiCompatibleBaseUrl.first()
        val braveKey = service.prefs.braveSearchApiKey.first()
        if (!service.isActionCurrent(actionToken)) return
        service.pm.startCodexWebLocal()
        service.pm.restart(apiProvider, apiKey, model, ocBaseUrl, channels, reasoning, images, ctx, maxOut, braveKey)

        // Suspends until startup reaches a terminal state, with 120_000L as the limit.
        val finalStatus = service.awaitGatewayStartupTerminalState(120_000L)
        if (!service.isActionCurrent(actionToken)) return
        service.handleStartupOutcome(finalStatus, actionToken)
    }
}
