/*
 * Supplies the confirm and dismiss buttons for a version dialog as a composable lambda. Both
 * buttons close the dialog by clearing the shared showDialog state.
 */
package app.privimex.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsScreenCodexappVersionDialogButtonsClosure(
    private val currentVersion: String,
    private val onBranchChanged: (String) -> Unit,
    private val branchText: MutableState<String>,
    private val showDialog: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Apply appears only while "dev" is the current version. It passes the trimmed branch
        // text, so "  fix " is sent as "fix".
        if (currentVersion == "dev")
            TextButton(
                onClick = {
                    // An empty branch falls back to "main"
                    onBranchChanged(branchText.value.trim().ifBlank { "main" })
                    showDialog.value = false
                },
                content = { Text("Apply") }
            )
        TextButton(
            onClick = { showDialog.value = false },
            content = { Text("Cancel") }
        )
    }
}
