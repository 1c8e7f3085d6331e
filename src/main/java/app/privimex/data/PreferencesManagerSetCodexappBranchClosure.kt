package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the codexapp branch as given. Blank values are written too.
 */
internal class PreferencesManagerSetCodexappBranchClosure(
    val branch: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_CODEXAPP_BRANCH] = branch
    }
}
