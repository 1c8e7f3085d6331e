package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the OpenAI-compatible base URL unchanged. Blanks and trailing slashes are kept.
 */
internal class PreferencesManagerSetOpenAiCompatibleBaseUrlClosure(
    private val baseUrl: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_OPENAI_COMPATIBLE_BASE_URL] = baseUrl
    }
}
