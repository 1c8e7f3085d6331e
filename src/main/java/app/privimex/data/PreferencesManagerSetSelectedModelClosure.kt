package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetSelectedModelClosure(
    private val model: OpenRouterModel,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Writes all five model fields in one edit, so the id never pairs with another model's
        // limits. Context and max output are stored as strings.
        preferences[PreferencesManager.KEY_SELECTED_MODEL] = model.id
        preferences[PreferencesManager.KEY_SELECTED_MODEL_REASONING] = model.supportsReasoning
        preferences[PreferencesManager.KEY_SELECTED_MODEL_IMAGES] = model.supportsImages
        preferences[PreferencesManager.KEY_SELECTED_MODEL_CONTEXT] = model.contextLength.toString()
        preferences[PreferencesManager.KEY_SELECTED_MODEL_MAX_OUTPUT] = model.maxOutputTokens.toString()
    }
}
