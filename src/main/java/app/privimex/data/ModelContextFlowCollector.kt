/*
 * Maps each Preferences snapshot to the selected model's context size as an Int.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ModelContextFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored value is text, so a missing or non-numeric value such as "abc" falls back to
        // 200000.
        val context = value[PreferencesManager.KEY_SELECTED_MODEL_CONTEXT]?.toIntOrNull() ?: 200000
        collector.emit(context)
    }
}
