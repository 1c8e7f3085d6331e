/*
 * Wraps the top-level OpenRouter model fetch as a suspend function value; the coroutine scope
 * argument is ignored.
 */
package app.privimex.ui.screen.dashboard

import app.privimex.data.OpenRouterModel
import app.privimex.data.fetchOpenRouterModels
import kotlinx.coroutines.CoroutineScope

class DashboardViewModelFetchModelsClosure : suspend (CoroutineScope) -> List<OpenRouterModel> {
    override suspend fun invoke(scope: CoroutineScope): List<OpenRouterModel> = fetchOpenRouterModels()
}
