package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** Emits `true` when premium flag is active, `false` when unset. */
class BooleanPreferenceFlow27(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Each collect re-collects the source; repeated equal values pass through without
        // deduplication.
        source.collect(BooleanPreferenceCollector27(collector))
    }
}
