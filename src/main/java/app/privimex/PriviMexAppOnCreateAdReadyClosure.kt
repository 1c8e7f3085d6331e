/*
 * Shows the pending launch ad when readiness turns true, unless one already showed this process.
 */
package app.privimex

internal class PriviMexAppOnCreateAdReadyClosure(
    private val app: PriviMexApp,
) : suspend (Boolean) -> Unit {

    override suspend fun invoke(ready: Boolean) {
        if (ready && app.launchAdPending && !app.launchAdShownThisProcess) {
            app.maybeShowLaunchAd("ad_ready")
        }
    }
}
