package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerStartRewardStreakClosure(
    private val todayStart: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_REWARD_STREAK_START] = todayStart
        // A new streak clears the claimed days. The empty string reads back as an empty set.
        preferences[PreferencesManager.KEY_REWARD_CLAIMED_DAYS] = ""
    }
}
