/*
 * Runs in a fixed order: it saves the provider and its paired default model to prefs, rebuilds the
 * gateway config from the same values, and then refreshes the auth state that matches the chosen
 * mode.
 */
package app.privimex.ui.screen.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Switches between Codex OAuth and plain OpenAI API key, then rewrites the gateway config.
internal class SettingsViewModelSetGptSubscriptionClosure(
    private val useCodexOAuth: Boolean,
    private val viewModel: SettingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val provider = if (useCodexOAuth) "openai-codex" else "openai"
        val model = if (useCodexOAuth) "gpt-5.4-mini" else "gpt-5-mini"

        viewModel.prefs.setApiProvider(provider)
        viewModel.prefs.setSelectedModelId(model)

        // first() reads the current base URL once and suspends until the prefs flow emits.
        viewModel.processManager.ensureOpenClawConfig(
            provider,
            selectedModel = model,
            openAiCompatibleBaseUrl = viewModel.prefs.openAiCompatibleBaseUrl.first(),
        )

        // Codex mode re-detects the OAuth login. API-key mode instead pushes the saved key into
        // the "openai" auth profile.
        if (useCodexOAuth) {
            viewModel._isCodexAuthenticated.value = viewModel.detectCodexAuth()
        } else {
            viewModel.syncApiKeyAuthProfile("openai", viewModel.prefs.apiKey.first())
        }
    }
}
