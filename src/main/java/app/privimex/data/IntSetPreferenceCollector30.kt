package app.privimex.data

import androidx.datastore.preferences.core.Preferences

class IntSetPreferenceCollector30(private val downstream: kotlinx.coroutines.flow.FlowCollector<Set<Int>>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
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
