/*
 * Stamps the install time with the current epoch milliseconds only when none is stored; the check
 * and the write share one serialized DataStore edit.
 */
package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerEnsureInstallTimeClosure : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        if (preferences.get(PreferencesManager.KEY_INSTALL_TIME) == null) {
            preferences.set(PreferencesManager.KEY_INSTALL_TIME, System.currentTimeMillis())
        }
    }
}
