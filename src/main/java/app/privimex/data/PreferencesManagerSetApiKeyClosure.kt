/*
 * Edit step for setApiKey: always writes the key to the general slot, then copies it to the
 * provider's own slot when the provider name is recognized.
 */
package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetApiKeyClosure(
    private val key: String,
    private val provider: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.set(PreferencesManager.KEY_API_KEY, key)
        // "openai-codex" and "openai" share the OpenAI slot; an unrecognized name such as
        // "mistral" updates only the general key.
        when (provider) {
            "openai-codex" -> preferences.set(PreferencesManager.KEY_API_KEY_OPENAI, key)
            "openai" -> preferences.set(PreferencesManager.KEY_API_KEY_OPENAI, key)
            "openai-compatible" -> preferences.set(PreferencesManager.KEY_API_KEY_OPENAI_COMPATIBLE, key)
            "openrouter" -> preferences.set(PreferencesManager.KEY_API_KEY_OPENROUTER, key)
            "anthropic" -> preferences.set(PreferencesManager.KEY_API_KEY_ANTHROPIC, key)
            "google" -> preferences.set(PreferencesManager.KEY_API_KEY_GOOGLE, key)
        }
    }
}
