/*
 * Turns each preferences snapshot into the OpenAI-compatible model id for the downstream
 * collector.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ModelIdCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields the built-in default model id instead of null.
        downstream.emit(value[PreferencesManager.KEY_OPENAI_COMPATIBLE_MODEL_ID] ?: "gpt-4o-mini")
    }
}
