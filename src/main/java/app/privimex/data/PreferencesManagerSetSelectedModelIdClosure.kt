package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetSelectedModelIdClosure(
    private val modelId: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Replaces only the id. The reasoning, image, context and output values from an earlier
        // full selection stay as they were.
        preferences[PreferencesManager.KEY_SELECTED_MODEL] = modelId
    }
}
