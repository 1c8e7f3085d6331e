package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RewardClaimedDaysCollector(private val downstream: FlowCollector<Set<Int>>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // "1,3,3,5" gives {1,3,5}. Unset or blank gives an empty set, and entries such as "x" or "
        // 2" are dropped.
        downstream.emit(
            value[PreferencesManager.KEY_REWARD_CLAIMED_DAYS]
                .orEmpty()
                .takeIf { it.isNotBlank() }
                ?.split(",")
                ?.mapNotNull { it.toIntOrNull() }
                ?.toSet()
                ?: emptySet(),
        )
    }
}
