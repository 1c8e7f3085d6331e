/*
 * Shows the "Restart now" button of the restart hint. A click hides the hint and calls
 * restartGatewayNow on the view model.
 */
package app.privimex.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenRestartHintConfirmButtonClosure(
    private val viewModel: SettingsViewModel,
    private val showRestartHint: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The handler is keyed on viewModel, so a new view model gets a new handler. The hint flag
        // is cleared before the restart call.
        val onClick = remember(viewModel) {
            {
                showRestartHint.value = false
                viewModel.restartGatewayNow()
            }
        }
        TextButton(onClick = onClick) {
            Text("Restart now")
        }
    }
}
