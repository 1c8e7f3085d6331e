package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** Install time, or 0 when unset. */
class LongPreferenceFlow28(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Long>) {
        source.collect(LongPreferenceCollector28(collector))
    }
}
