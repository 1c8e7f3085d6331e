/*
 * Shows the pending launch ad when the rewarded ad turns ready, tagging the request
 * "rewarded_ad_ready".
 */
package app.privimex

internal class PriviMexAppOnCreateRewardedAdReadyClosure(
    private val app: PriviMexApp,
) : suspend (Boolean) -> Unit {

    override suspend fun invoke(ready: Boolean) {
        if (ready && app.launchAdPending && !app.launchAdShownThisProcess) {
            app.maybeShowLaunchAd("rewarded_ad_ready")
        }
    }
}
