/*
 * Shows the manager's rewarded ad if it turns ready within 1.5 seconds; otherwise it calls
 * onDismissed at once instead of showing anything.
 */
package app.privimex.ads

import android.app.Activity
import com.google.android.gms.ads.rewarded.RewardItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class AdManagerShowRewardedAdClosure(
    private val onDismissed: () -> Unit,
    private val manager: AdManager,
    private val activity: Activity,
    private val onRewarded: (RewardItem) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Wait briefly for rewarded ad to become ready if it's still loading.
        val ready = withTimeoutOrNull(1500L) {
            manager.rewardedAdReady.first { it }
        }

        if (ready != null) {
            val ad = manager.rewardedAd
            // A null ad here falls through to onDismissed too.
            if (ad != null) {
                manager.showLoadedRewarded(ad, activity, onRewarded, onDismissed)
                return
            }
        }

        onDismissed()
    }
}
