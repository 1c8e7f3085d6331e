package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** Last interstitial ad shown date, or empty string when unset. */
class StringPreferenceFlow26(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        source.collect(StringPreferenceCollector26(collector))
    }
}
