package app.privimex.ui.component

import app.privimex.data.OpenRouterModel

// Maps a list index to the key of the item at that index.
class ModelSelectionDialogFreeItemKeyClosure(
  private val key: (OpenRouterModel) -> Any?,
  private val items: List<OpenRouterModel>,
) : (Int) -> Any? {
  /**
   * The index must be within items. The key is taken from the model at that position.
   */
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
