package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the Brave Search key as given. A blank key is written, not removed.
 */
internal class PreferencesManagerSetBraveSearchApiKeyClosure(
    val key: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_BRAVE_SEARCH_API_KEY] = key
    }
}
