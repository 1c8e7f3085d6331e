package app.privimex.ui.component

import app.privimex.data.OpenRouterModel

// Maps a list index to the content type of the item at that index.
class ModelSelectionDialogPaidItemContentTypeClosure(
  private val contentType: (OpenRouterModel) -> Any?,
  private val items: List<OpenRouterModel>,
) : (Int) -> Any? {
  /**
   * The index must be within items, otherwise items[index] throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
