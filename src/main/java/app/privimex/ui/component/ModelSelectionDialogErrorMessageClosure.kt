/*
 * Shows a model-loading error as padded body text in the error container's foreground color.
 */
package app.privimex.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.privimex.R

internal class ModelSelectionDialogErrorMessageClosure(
  private val errorMessage: String,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The error message is passed as the format argument of the string resource, so it appears
    // wherever that resource puts its placeholder.
    Text(
      text = stringResource(R.string.settings_model_load_error, errorMessage),
      color = MaterialTheme.colorScheme.onErrorContainer,
      style = MaterialTheme.typography.bodyMedium,
      modifier = Modifier.padding(12.dp),
    )
  }
}
