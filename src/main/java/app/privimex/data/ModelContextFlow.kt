/*
 * Backs selectedModelContext as an Int flow; every collect opens a new upstream collection mapped
 * through ModelContextFlowCollector.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelContextFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ModelContextFlowCollector(collector))
    }
}
