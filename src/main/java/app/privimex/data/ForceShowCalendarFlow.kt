package app.privimex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Reads the force-show-calendar flag from the preferences DataStore.
 * Defaults to `false`.
 */
class ForceShowCalendarFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {

    /**
     * Read errors from upstream pass through unchanged, since this class applies no catch.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(ForceShowCalendarFlowCollector(collector))
}
