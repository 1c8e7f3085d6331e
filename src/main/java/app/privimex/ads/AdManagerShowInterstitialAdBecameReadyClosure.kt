/*
 * Returns true once the manager's adReady flow emits true, skipping false values; it applies no
 * timeout itself.
 */
package app.privimex.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class AdManagerShowInterstitialAdBecameReadyClosure(
    private val manager: AdManager,
) : suspend (CoroutineScope) -> Boolean {

    // Suspends until the interstitial ad reports ready.
    override suspend fun invoke(scope: CoroutineScope): Boolean = manager.adReady.first { it }
}
