package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetAppLanguageTagClosure(
    val tag: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Stored verbatim; nothing checks that it is a valid language tag.
        preferences[PreferencesManager.KEY_APP_LANGUAGE_TAG] = tag
    }
}
