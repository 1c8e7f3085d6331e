package app.privimex.service

import app.privimex.data.GatewayState

internal class GatewayServiceOnCreateClosure2x1 :
    suspend (GatewayState, Boolean, Boolean) -> Triple<GatewayState, Boolean, Boolean> {
    override suspend fun invoke(
        state: GatewayState,
        openClawLogEnabled: Boolean,
        codexLogEnabled: Boolean,
    ): Triple<GatewayState, Boolean, Boolean> = Triple(state, openClawLogEnabled, codexLogEnabled)
}
