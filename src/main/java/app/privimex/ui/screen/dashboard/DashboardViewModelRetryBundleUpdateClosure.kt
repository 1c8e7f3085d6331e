/*
 * Forces a bundle update through the setup manager's policy path and returns the attempt result,
 * as a suspend function value whose scope argument goes unused.
 */
package app.privimex.ui.screen.dashboard

import app.privimex.proot.BundleUpdateAttemptResult
import kotlinx.coroutines.CoroutineScope

/** Retries a bundle update and returns its result. */
class DashboardViewModelRetryBundleUpdateClosure(
    private val viewModel: DashboardViewModel
) : suspend (CoroutineScope) -> BundleUpdateAttemptResult {
    override suspend fun invoke(scope: CoroutineScope): BundleUpdateAttemptResult {
        return viewModel.app.setupManager.updateBundleIfNeededWithPolicy(
            forceRefresh = true,
            waitForScheduling = true
        )
    }
}
