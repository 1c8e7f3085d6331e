/*
 * Forwards the Boolean stored under KEY_FORCE_SHOW_REWARD_CALENDAR_DEBUG from each Preferences
 * snapshot downstream, emitting false when the key is absent, so the flag defaults to off.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ForceShowRewardCalendarDebugCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_FORCE_SHOW_REWARD_CALENDAR_DEBUG] ?: false)
    }
}
