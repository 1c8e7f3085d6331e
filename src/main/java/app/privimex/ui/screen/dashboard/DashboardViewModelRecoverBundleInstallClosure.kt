/*
 * Exposes the setup manager's recovery install as a suspend function value and returns its attempt
 * result unchanged.
 */
package app.privimex.ui.screen.dashboard

import app.privimex.proot.BundleUpdateAttemptResult
import kotlinx.coroutines.CoroutineScope

/** Runs a bundle install recovery and returns its result. */
class DashboardViewModelRecoverBundleInstallClosure(
    private val viewModel: DashboardViewModel
) : suspend (CoroutineScope) -> BundleUpdateAttemptResult {
    /**
     * The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): BundleUpdateAttemptResult {
        return viewModel.app.setupManager.runRecoveryInstall()
    }
}
