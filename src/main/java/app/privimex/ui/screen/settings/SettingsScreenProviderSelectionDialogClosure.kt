/*
 * Shows a list of providers as radio rows, one row per id and label pair in list order, and
 * reports a tap by passing the row's id to onSelectProvider. The selected mark is computed only
 * from currentProvider, so it moves only when the caller supplies a new currentProvider. The class
 * is itself a `@Composable () -> Unit`, so one instance can be passed straight into a composable
 * content slot.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsScreenProviderSelectionDialogClosure(
    private val providers: List<Pair<String, String>>,
    private val onSelectProvider: (String) -> Unit,
    private val currentProvider: String,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Column {
            // Each pair is read as id first and label second; the label is shown and the id is
            // sent back.
            for ((providerId, providerLabel) in providers) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelectProvider(providerId) }
                        .heightIn(min = 48.dp)
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The OpenAI entry is also selected when the Codex variant is active
                    val selected = if (providerId == "openai") {
                        // For example, with currentProvider "openai-codex" the "openai" row shows
                        // as selected; if the list also holds an "openai-codex" row, that row is
                        // selected too, through the plain comparison below.
                        currentProvider == "openai" || currentProvider == "openai-codex"
                    } else {
                        currentProvider == providerId
                    }
                    // The radio button's onClick sends the same id as the row's clickable, so
                    // tapping either one has the same effect.
                    RadioButton(
                        selected = selected,
                        onClick = { onSelectProvider(providerId) },
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        providerLabel,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
