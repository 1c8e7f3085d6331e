/*
 * Returns null as the content type for any model, ignoring its fields.
 */
package app.privimex.ui.component

import app.privimex.data.OpenRouterModel

object ModelSelectionDialogFreeDefaultContentTypeClosure : (OpenRouterModel) -> Nothing? {
  override fun invoke(item: OpenRouterModel): Nothing? {
    return null
  }
}
