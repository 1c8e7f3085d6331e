package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetSetupCompleteClosure(
    private val complete: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // DataStore edit block that overwrites the setup-complete flag with the given value.
        preferences[PreferencesManager.KEY_SETUP_COMPLETE] = complete
    }
}
