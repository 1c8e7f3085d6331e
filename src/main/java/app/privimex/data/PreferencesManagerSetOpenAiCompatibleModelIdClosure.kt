package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the OpenAI-compatible model id unchanged. No provider prefix is added or stripped.
 */
internal class PreferencesManagerSetOpenAiCompatibleModelIdClosure(
    private val modelId: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_OPENAI_COMPATIBLE_MODEL_ID] = modelId
    }
}
