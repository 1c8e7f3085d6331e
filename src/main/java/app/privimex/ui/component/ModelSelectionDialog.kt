package app.privimex.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.privimex.R
import app.privimex.data.OpenRouterModel

/**
 * Rows are keyed by model id, so ids must be unique within the list. LazyColumn rejects duplicate
 * keys, and these keys share one key space with "free_header" and "paid_header".
 */
private val modelKey: (OpenRouterModel) -> Any? = { it.id }

// LazyListScope.items wants non-null keys; the key closures are typed Any?.
private fun nonNullKey(key: (Int) -> Any?): (Int) -> Any = { key(it)!! }

/** Model picker shared by the dashboard and settings: free and paid sections, loading, none found, error with retry. */
@Composable
fun ModelSelectionDialog(
    models: List<OpenRouterModel>,
    selectedModelId: String,
    isLoading: Boolean,
    errorMessage: String?,
    onSelectModel: (OpenRouterModel) -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Filtering is redone only when a different models list arrives. Together the two lists split
    // every model into exactly one section.
    val freeModels = remember(models) { models.filter { it.isFree } }
    val paidModels = remember(models) { models.filterNot { it.isFree } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_select_model)) },
        text = {
            when {
                // Branch order matters. Loading wins over an error, and an error wins over an
                // empty list.
                isLoading -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    Text(stringResource(R.string.settings_model_loading))
                }
                errorMessage != null -> Surface(
                    color = MaterialTheme.colorScheme.errorContainer,
                    shape = MaterialTheme.shapes.medium,
                    content = { ModelSelectionDialogErrorMessageClosure(errorMessage)() },
                )
                // This is reached only when loading has finished without an error.
                models.isEmpty() -> Text(stringResource(R.string.settings_model_none_found))
                else -> LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // An empty section shows neither its header nor its rows.
                    if (freeModels.isNotEmpty()) {
                        item(key = "free_header") {
                            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                                Text(
                                    stringResource(R.string.settings_model_section_free),
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                                Text(
                                    stringResource(R.string.settings_model_free_warning),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Rows are addressed by index. The key, content type and row lambdas all
                        // index into freeModels, so count must equal its size.
                        items(
                            count = freeModels.size,
                            key = nonNullKey(ModelSelectionDialogFreeItemKeyClosure(modelKey, freeModels)),
                            contentType = ModelSelectionDialogFreeItemContentTypeClosure(
                                ModelSelectionDialogFreeDefaultContentTypeClosure, freeModels,
                            ),
                            itemContent = { ModelSelectionDialogFreeItemRowClosure(
                                freeModels, selectedModelId, onSelectModel,
                            )(this, it) },
                        )
                    }
                    if (paidModels.isNotEmpty()) {
                        item(key = "paid_header") {
                            Text(
                                stringResource(R.string.settings_model_section_paid),
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        }
                        // Same index contract as the free section, applied to paidModels.
                        items(
                            count = paidModels.size,
                            key = nonNullKey(ModelSelectionDialogPaidItemKeyClosure(modelKey, paidModels)),
                            contentType = ModelSelectionDialogPaidItemContentTypeClosure(
                                ModelSelectionDialogPaidDefaultContentTypeClosure, paidModels,
                            ),
                            itemContent = { ModelSelectionDialogPaidItemRowClosure(
                                paidModels, selectedModelId, onSelectModel,
                            )(this, it) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (!isLoading && (errorMessage != null || models.isEmpty())) {
                // Retry appears only when loading has finished and there is either an error or no
                // models. The loading and list states show Close alone.
                TextButton(onClick = onRetry) { Text(stringResource(R.string.settings_model_retry)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_model_close)) }
        },
    )
}

/** One selectable model row: radio mark, display name and id. */
@Composable
fun ModelItem(model: OpenRouterModel, isSelected: Boolean, onClick: () -> Unit) {
    // The whole row is the selectable target, which gives it a single click and radio-button
    // semantics.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = isSelected, onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null makes the radio mark display-only, so taps are handled by the row only.
        RadioButton(selected = isSelected, onClick = null)
        Spacer(modifier = Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A blank name falls back to the id, so a row never shows an empty title.
            Text(
                text = model.name.ifBlank { model.id },
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            )
            Text(
                text = model.id,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
