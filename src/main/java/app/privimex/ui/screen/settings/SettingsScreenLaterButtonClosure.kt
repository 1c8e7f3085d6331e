/*
 * Shows the "Later" button of a dialog. A click only sets the shared showDialog flag to false,
 * which closes the dialog and does nothing else.
 */
package app.privimex.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SettingsScreenLaterButtonClosure(
    private val showDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onClick = remember {
            { showDialog.value = false }
        }
        TextButton(onClick = onClick) {
            Text("Later")
        }
    }
}
