/*
 * A suspend function object that returns the model list from fetchOpenRouterModels and does not
 * use its scope argument.
 */
package app.privimex.ui.screen.settings

import app.privimex.data.OpenRouterModel
import app.privimex.data.fetchOpenRouterModels

import kotlinx.coroutines.CoroutineScope

internal class SettingsViewModelFetchModelsClosure : suspend (CoroutineScope) -> List<OpenRouterModel> {
    override suspend fun invoke(scope: CoroutineScope): List<OpenRouterModel> {
        return fetchOpenRouterModels()
    }
}
