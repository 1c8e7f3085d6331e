/*
 * Turns each preferences snapshot into the Codex boot auto-start flag for the downstream
 * collector.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoStartCodexCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset Codex key inherits the general boot flag, and it becomes false only when both
        // keys are unset.
        downstream.emit(
            value[PreferencesManager.KEY_AUTO_START_CODEX_ON_BOOT]
                ?: (value[PreferencesManager.KEY_AUTO_START_ON_BOOT] ?: false),
        )
    }
}
