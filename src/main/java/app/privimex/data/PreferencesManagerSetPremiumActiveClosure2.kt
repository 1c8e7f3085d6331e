/*
 * Writes a captured premium-active flag into mutable DataStore preferences when invoked as a
 * suspend edit block.
 */
package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetPremiumActiveClosure2(
    private val active: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Replaces any earlier value stored under this key.
        preferences[PreferencesManager.KEY_PREMIUM_ACTIVE] = active
    }
}
