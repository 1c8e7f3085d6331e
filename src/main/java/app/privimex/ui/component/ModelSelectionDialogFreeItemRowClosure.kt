/*
 * Draws one row of a lazy list of models: it reads the model at the row index, marks it selected
 * when its id equals the selected id, and sends taps to the selection callback.
 */
package app.privimex.ui.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.privimex.data.OpenRouterModel

class ModelSelectionDialogFreeItemRowClosure(
  private val items: List<OpenRouterModel>,
  private val selectedModelId: String,
  private val onSelectModel: (OpenRouterModel) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val model = items[index]
    val isSelected = model.id == selectedModelId
    // Remembering by callback and model keeps the same click lambda across recompositions until
    // either of them changes.
    val onClick = remember(onSelectModel, model) { { onSelectModel(model) } }
    ModelItem(
      model = model,
      isSelected = isSelected,
      onClick = onClick,
    )
  }
}
