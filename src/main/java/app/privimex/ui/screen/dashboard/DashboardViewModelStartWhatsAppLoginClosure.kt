package app.privimex.ui.screen.dashboard

import app.privimex.proot.GatewayWsClient
import kotlinx.coroutines.CoroutineScope

/**
 * Asks the gateway to start a WhatsApp login and returns the QR data.
 */
class DashboardViewModelStartWhatsAppLoginClosure(
    private val client: GatewayWsClient
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = client.startWhatsAppLogin()
}
