/*
 * Supplies the confirm button of the WhatsApp action dialog as a composable function object. A
 * click writes false to the shared MutableState to hide the dialog, then asks the view model to
 * start QR pairing.
 */
package app.privimex.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.privimex.R

/** Confirm button of the WhatsApp action dialog: closes the dialog and starts the QR pairing. */
internal class SettingsScreenWhatsAppConnectButtonClosure(
    private val viewModel: SettingsViewModel,
    private val showWhatsAppActionDialog: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Keying remember on viewModel keeps the same click lambda across recompositions, and
        // builds a new one only when the view model instance changes.
        val onClick = remember(viewModel) {
            {
                // The dialog flag is cleared before pairing starts, so the dialog closes even if
                // startWhatsAppQr fails.
                showWhatsAppActionDialog.value = false
                viewModel.startWhatsAppQr()
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text(stringResource(R.string.whatsapp_connect_btn)) },
        )
    }
}
