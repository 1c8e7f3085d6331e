package app.privimex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class WhatsappEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {

    /**
     * Emits the WhatsApp-enabled flag for every upstream preferences snapshot, repeats included.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(WhatsappEnabledFlowCollector(collector))
}
