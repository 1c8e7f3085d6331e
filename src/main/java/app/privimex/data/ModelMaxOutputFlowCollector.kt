/*
 * Maps each Preferences snapshot to the selected model's maximum output as an Int.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ModelMaxOutputFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored value is text, so a missing or unparsable value such as "4k" falls back to
        // 4096.
        val maxOutput = value[PreferencesManager.KEY_SELECTED_MODEL_MAX_OUTPUT]?.toIntOrNull() ?: 4096
        collector.emit(maxOutput)
    }
}
