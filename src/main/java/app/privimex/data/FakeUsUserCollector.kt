/*
 * Forwards the Boolean stored under KEY_FAKE_US_USER from each Preferences snapshot downstream,
 * emitting false when the key is absent.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FakeUsUserCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_FAKE_US_USER] ?: false)
    }
}
