/*
 * Returns its three arguments unchanged, packed into a Triple in the order gateway state, OpenClaw
 * log flag, Codex log flag.
 */
package app.privimex.service

import app.privimex.data.GatewayState

internal class GatewayServiceOnCreateGatewayAndCodexClosure :
    suspend (GatewayState, Boolean, Boolean) -> Triple<GatewayState, Boolean, Boolean> {
    override suspend fun invoke(
        state: GatewayState,
        openClawLogEnabled: Boolean,
        codexLogEnabled: Boolean,
    ): Triple<GatewayState, Boolean, Boolean> = Triple(state, openClawLogEnabled, codexLogEnabled)
}
