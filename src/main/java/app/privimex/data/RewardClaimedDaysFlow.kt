package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Claimed reward days, parsed from a comma-separated list. */
class RewardClaimedDaysFlow(private val source: Flow<Preferences>) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        // Emits a set for every upstream snapshot, even an unchanged one, since repeats aren't
        // filtered.
        source.collect(RewardClaimedDaysCollector(collector))
    }
}
