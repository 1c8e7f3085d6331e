package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetBundleUpdateManualRetryUsedClosure(
    val used: Boolean,
    val currentVersion: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The retry version is kept only while the flag is true. Clearing the flag also removes
        // the stored version.
        preferences[PreferencesManager.KEY_BUNDLE_UPDATE_MANUAL_RETRY_USED] = used
        if (used) {
            preferences[PreferencesManager.KEY_BUNDLE_UPDATE_MANUAL_RETRY_VERSION] = currentVersion
        } else {
            preferences.remove(PreferencesManager.KEY_BUNDLE_UPDATE_MANUAL_RETRY_VERSION)
        }
    }
}
