/*
 * Forwards the string stored under KEY_REWARD_LAST_CLAIM_DATE from each Preferences snapshot
 * downstream, emitting an empty string when the key is absent.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RewardLastClaimDateCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_REWARD_LAST_CLAIM_DATE] ?: "")
    }
}
