/*
 * Forwards the Long stored under KEY_LAST_APP_OPENED_AT from each Preferences snapshot downstream,
 * emitting 0L when the key is absent.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastAppOpenedAtCollector(private val downstream: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_LAST_APP_OPENED_AT] ?: 0L)
    }
}
