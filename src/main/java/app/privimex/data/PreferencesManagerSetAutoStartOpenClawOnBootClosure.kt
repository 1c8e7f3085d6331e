package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * DataStore edit block that stores the auto-start-on-boot flag exactly as given.
 */
internal class PreferencesManagerSetAutoStartOpenClawOnBootClosure(
    val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_AUTO_START_OPENCLAW_ON_BOOT] = enabled
    }
}
