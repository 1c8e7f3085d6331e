package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RewardStreakStartCollector(private val downstream: FlowCollector<Long>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key reads as 0L, the same value as an explicit zero.
        downstream.emit(value[PreferencesManager.KEY_REWARD_STREAK_START] ?: 0L)
    }
}
