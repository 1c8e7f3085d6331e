/*
 * Looks up the API key for a provider name in a Preferences snapshot, and returns an empty string
 * when no key is stored.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences

internal class PreferencesManagerApiKeyClosure : suspend (String, Preferences) -> String {
    /**
     * The provider is matched exactly and case-sensitively, so "OpenAI" takes the else branch and
     * gets the general key.
     */
    override suspend fun invoke(provider: String, preferences: Preferences): String {
        // Read on every call, even for providers that never use it; a missing value becomes "".
        val generalKey = preferences.get(PreferencesManager.KEY_API_KEY) ?: ""
        // Only OpenRouter and unlisted providers fall back to the general key.
        return when (provider) {
            "anthropic" -> preferences.get(PreferencesManager.KEY_API_KEY_ANTHROPIC) ?: ""
            "openai-compatible" -> preferences.get(PreferencesManager.KEY_API_KEY_OPENAI_COMPATIBLE) ?: ""
            "google" -> preferences.get(PreferencesManager.KEY_API_KEY_GOOGLE) ?: ""
            "openai" -> preferences.get(PreferencesManager.KEY_API_KEY_OPENAI) ?: ""
            "openrouter" -> preferences.get(PreferencesManager.KEY_API_KEY_OPENROUTER) ?: generalKey
            else -> generalKey
        }
    }
}
