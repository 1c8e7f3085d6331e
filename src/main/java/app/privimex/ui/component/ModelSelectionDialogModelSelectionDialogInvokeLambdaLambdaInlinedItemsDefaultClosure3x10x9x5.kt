package app.privimex.ui.component

import app.privimex.data.OpenRouterModel

object ModelSelectionDialogModelSelectionDialogInvokeLambdaLambdaInlinedItemsDefaultClosure3x10x9x5 : (OpenRouterModel) -> Nothing? {
  override fun invoke(item: OpenRouterModel): Nothing? {
    return null
  }
}
