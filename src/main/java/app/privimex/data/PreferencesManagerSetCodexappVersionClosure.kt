package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the codexapp version string as given, with no trimming or validation here.
 */
internal class PreferencesManagerSetCodexappVersionClosure(
    val version: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_CODEXAPP_VERSION] = version
    }
}
