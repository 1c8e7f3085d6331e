/*
 * Maps each Preferences snapshot to the has-rated flag and forwards it to the wrapped collector.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HasRatedFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key counts as not rated.
        val rated = value[PreferencesManager.KEY_HAS_RATED] ?: false
        collector.emit(rated)
    }
}
