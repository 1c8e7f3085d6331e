/*
 * Each collect starts a new read of source and emits one Long per preferences snapshot through
 * InstallTimeCollector.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Install time, or 0 when unset. */
class InstallTimeFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(InstallTimeCollector(collector))
    }
}
