/*
 * Shows the "Close" button of the open-source licenses dialog. A click only sets
 * showOssLicensesDialog to false.
 */
package app.privimex.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenOssLicensesCloseButtonClosure(
    private val showOssLicensesDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Because remember has no keys, the handler is built once and keeps writing to the state
        // held at first composition.
        val onClick = remember {
            { showOssLicensesDialog.value = false }
        }
        TextButton(onClick = onClick) {
            Text("Close")
        }
    }
}
