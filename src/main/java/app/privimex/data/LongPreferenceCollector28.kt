package app.privimex.data

import androidx.datastore.preferences.core.Preferences

class LongPreferenceCollector28(private val downstream: kotlinx.coroutines.flow.FlowCollector<Long>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_INSTALL_TIME] ?: 0L)
    }
}
