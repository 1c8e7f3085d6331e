package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetRewardStreakClosure(
    private val count: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Clamps to 0..7, so -3 is stored as 0 and 9 as 7.
        preferences[PreferencesManager.KEY_REWARD_STREAK_COUNT] = count.coerceIn(0, 7)
    }
}
