package app.privimex.data

import androidx.datastore.preferences.core.Preferences

class LongPreferenceCollector29(private val downstream: kotlinx.coroutines.flow.FlowCollector<Long>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_REWARD_STREAK_START] ?: 0L)
    }
}
