/*
 * Backs lastAppOpenedAt, the epoch milliseconds written by setLastAppOpenedAt; each collect maps
 * snapshots through LastAppOpenedAtCollector.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastAppOpenedAtFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LastAppOpenedAtCollector(collector))
    }
}
