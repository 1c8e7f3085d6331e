package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** Claimed reward days, parsed from a comma-separated list. */
class StringSetPreferenceFlow30(private val source: Flow<Preferences>) : Flow<Set<Int>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<Int>>) {
        source.collect(IntSetPreferenceCollector30(collector))
    }
}
