/*
 * Adds one day to the comma-separated claimed-days list inside a DataStore edit, drops non-numeric
 * pieces and stores the result deduplicated and sorted: "3,1,x" plus 2 gives "1,2,3".
 */
package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerClaimRewardDayClosure(
    private val day: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        val existing = preferences.get(PreferencesManager.KEY_REWARD_CLAIMED_DAYS).orEmpty()
        val claimedDays = existing.split(",").mapNotNull { it.toIntOrNull() }.toMutableSet()
        claimedDays.add(day)
        preferences.set(PreferencesManager.KEY_REWARD_CLAIMED_DAYS, claimedDays.sorted().joinToString(","))
    }
}
