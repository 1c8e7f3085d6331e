/*
 * A suspend function object that returns the view model's built-in models for the provider fixed
 * at construction and ignores its scope argument.
 */
package app.privimex.ui.screen.settings

import app.privimex.data.OpenRouterModel

import kotlinx.coroutines.CoroutineScope

internal class SettingsViewModelFetchModelsForCurrentProviderModelsClosure(
    private val viewModel: SettingsViewModel,
    private val provider: String,
) : suspend (CoroutineScope) -> List<OpenRouterModel> {
    override suspend fun invoke(scope: CoroutineScope): List<OpenRouterModel> {
        return viewModel.loadBuiltInModels(provider)
    }
}
