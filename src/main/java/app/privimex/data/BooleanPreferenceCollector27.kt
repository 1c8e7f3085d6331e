/*
 * Adapts a Preferences collector into a Boolean one, forwarding exactly one value downstream per
 * incoming snapshot.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences

class BooleanPreferenceCollector27(private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent premium key emits false, so downstream never sees null.
        downstream.emit(value[PreferencesManager.KEY_PREMIUM_ACTIVE] ?: false)
    }
}
