package app.privimex.ui.screen.dashboard

import app.privimex.proot.GatewayWsClient
import kotlinx.coroutines.CoroutineScope

/**
 * Waits for a WhatsApp login to complete on the gateway.
 */
class DashboardViewModelWaitWhatsAppLoginClosure(
    private val client: GatewayWsClient
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = client.waitWhatsAppLogin()
}
