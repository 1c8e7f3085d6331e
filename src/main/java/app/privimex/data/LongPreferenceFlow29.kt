package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** Reward streak start, or 0 when unset. */
class LongPreferenceFlow29(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Long>) {
        source.collect(LongPreferenceCollector29(collector))
    }
}
