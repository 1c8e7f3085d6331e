package app.privimex.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedModelReasoningFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits the reasoning flag for every upstream preferences snapshot, repeats included.
        upstream.collect(SelectedModelReasoningCollector(collector))
    }
}
