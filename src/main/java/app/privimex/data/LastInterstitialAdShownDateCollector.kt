/*
 * Emits, for each snapshot, the date text last saved by setLastInterstitialAdShownDate, with an
 * empty string meaning it was never saved.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastInterstitialAdShownDateCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_LAST_INTERSTITIAL_AD_SHOWN_DATE] ?: "")
    }
}
