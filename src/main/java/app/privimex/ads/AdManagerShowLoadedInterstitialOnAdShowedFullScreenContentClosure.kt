/*
 * Tells the manager to mark an ad shown today; the scope argument is ignored.
 */
package app.privimex.ads

import kotlinx.coroutines.CoroutineScope

internal class AdManagerShowLoadedInterstitialOnAdShowedFullScreenContentClosure(
    private val manager: AdManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        manager.markAdShownToday()
    }
}
