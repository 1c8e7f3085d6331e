/*
 * Passes the stored language tag to the view model's appInstance.applyAppLanguage and ignores the
 * scope argument.
 */
package app.privimex.ui.screen.settings

import kotlinx.coroutines.CoroutineScope

internal class SettingsViewModelSetAppLanguageClosure(
    private val viewModel: SettingsViewModel,
    private val languageTag: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.appInstance.applyAppLanguage(languageTag)
    }
}
