package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetOpenClawUpdatePromptSuppressedBundledVersionClosure(
    private val version: String?,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Null, empty or whitespace-only input removes the key instead of storing a blank. For
        // example, " 1.2 " is saved as "1.2".
        val trimmed = version?.trim().orEmpty()
        if (trimmed.isBlank()) {
            preferences.remove(PreferencesManager.KEY_OPENCLAW_UPDATE_PROMPT_SUPPRESSED_BUNDLED_VERSION)
        } else {
            preferences[PreferencesManager.KEY_OPENCLAW_UPDATE_PROMPT_SUPPRESSED_BUNDLED_VERSION] = trimmed
        }
    }
}
