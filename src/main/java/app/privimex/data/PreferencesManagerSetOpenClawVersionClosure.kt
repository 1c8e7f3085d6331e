package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * DataStore edit block that stores the OpenClaw version string unchanged.
 */
internal class PreferencesManagerSetOpenClawVersionClosure(
    private val version: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_OPENCLAW_VERSION] = version
    }
}
