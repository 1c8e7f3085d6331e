/*
 * Turns each preferences snapshot into one downstream emission of the Discord enabled flag.
 */
package app.privimex.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DiscordEnabledFlowCollector<T : Preferences>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // An unset key counts as disabled and emits false.
        downstream.emit(value[PreferencesManager.KEY_DISCORD_ENABLED] ?: false)
    }
}
