package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * DataStore edit block that records whether the battery optimisation prompt was shown.
 */
internal class PreferencesManagerSetBatteryOptimizationPromptedClosure(
    val prompted: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_BATTERY_OPT_PROMPTED] = prompted
    }
}
