/*
 * Edit step that replaces either of two retired codex model ids in the selected-model preference
 * with "gpt-5.4-mini"; any other stored id, or none at all, is left untouched.
 */
package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerMigrateDeprecatedModelIdsClosure : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        if (
            preferences.get(PreferencesManager.KEY_SELECTED_MODEL) == "gpt-5.2-codex" ||
            preferences.get(PreferencesManager.KEY_SELECTED_MODEL) == "openai-codex/gpt-5.2-codex"
        ) {
            preferences.set(PreferencesManager.KEY_SELECTED_MODEL, "gpt-5.4-mini")
        }
    }
}
