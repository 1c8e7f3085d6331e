package app.privimex.data

import androidx.datastore.preferences.core.Preferences

class StringPreferenceCollector26(private val downstream: kotlinx.coroutines.flow.FlowCollector<String>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_LAST_INTERSTITIAL_AD_SHOWN_DATE] ?: "")
    }
}
