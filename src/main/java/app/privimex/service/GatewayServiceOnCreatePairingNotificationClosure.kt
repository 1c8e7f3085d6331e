/*
 * Mirrors each emitted list of pending pairing requests onto the pairing notification: a non-empty
 * list posts it and an empty list cancels it.
 */
package app.privimex.service

import app.privimex.data.PairingRequest
import kotlinx.coroutines.flow.FlowCollector

internal class GatewayServiceOnCreatePairingNotificationClosure(private val service: GatewayService) : FlowCollector<List<PairingRequest>> {
    override suspend fun emit(requests: List<PairingRequest>) {
        if (requests.isNotEmpty()) service.postPairingNotification(requests)
        else service.cancelPairingNotification()
    }
}
