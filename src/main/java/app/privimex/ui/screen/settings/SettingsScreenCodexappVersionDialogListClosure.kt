/*
 * Renders a scrollable list of versions as radio rows and, while "dev" is the current version, a
 * branch text field below them. Picking a row reports that version through onVersionSelected and
 * closes the dialog through showDialog, except for "dev". The field writes into branchText, which
 * the buttons closure reads when Apply is pressed, so typed text reaches Apply only if both
 * closures hold the same MutableState instance.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsScreenCodexappVersionDialogListClosure(
    private val versions: List<String>,
    private val currentVersion: String,
    private val branchText: MutableState<String>,
    private val onVersionSelected: (String) -> Unit,
    private val showDialog: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Height is capped at 400 dp and scrolls past that, so a long version list stays within
        // bounds instead of growing the dialog.
        Column(
            modifier = Modifier
                .heightIn(max = 400.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The row click and the radio button share one onSelect lambda, so both ways of
            // picking a version behave the same.
            versions.forEach { version ->
                val onSelect = {
                    onVersionSelected(version)
                    // The dialog stays open for "dev" so a branch can be entered
                    if (version != "dev") {
                        showDialog.value = false
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onSelect)
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The selected mark follows the currentVersion passed in, not local state, so
                    // it moves only after the caller recomposes with the new version.
                    RadioButton(selected = currentVersion == version, onClick = onSelect)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = version, style = MaterialTheme.typography.bodyLarge)
                }
            }

            // This checks the current version, not the row just tapped. After picking "dev", the
            // field appears only once the caller passes "dev" back as currentVersion.
            if (currentVersion == "dev") {
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = branchText.value,
                    onValueChange = { branchText.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Branch") },
                    singleLine = true
                )
            }
        }
    }
}
