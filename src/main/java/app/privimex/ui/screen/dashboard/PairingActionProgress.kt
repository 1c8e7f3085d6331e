/*
 * Pairs a pairing request with the action being applied to it.
 */
package app.privimex.ui.screen.dashboard

import app.privimex.data.PairingRequest

data class PairingActionProgress(
    val action: PairingActionType,
    val request: PairingRequest
)
