package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Last interstitial ad shown date, or empty string when unset. */
class LastInterstitialAdShownDateFlow(private val source: Flow<Preferences>) : Flow<String> {
    /**
     * Emits again on every preferences change, even if this date is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LastInterstitialAdShownDateCollector(collector))
    }
}
