package app.privimex.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class TelegramBotTokenFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    /**
     * Emits the Telegram token for every upstream preferences snapshot, repeats included.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        upstream.collect(TelegramBotTokenFlowCollector(collector))
}
