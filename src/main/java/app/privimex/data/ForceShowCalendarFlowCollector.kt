/*
 * Turns each preferences snapshot into one downstream emission of the force-show-calendar flag.
 */
package app.privimex.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ForceShowCalendarFlowCollector<T : Preferences>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // An unset key emits false, so the flag is off by default.
        downstream.emit(value[PreferencesManager.KEY_FORCE_SHOW_CALENDAR] ?: false)
    }
}
