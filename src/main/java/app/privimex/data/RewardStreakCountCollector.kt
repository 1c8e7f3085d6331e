/*
 * Forwards the Int stored under KEY_REWARD_STREAK_COUNT from each Preferences snapshot downstream,
 * emitting 0 when the key is absent.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RewardStreakCountCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_REWARD_STREAK_COUNT] ?: 0)
    }
}
