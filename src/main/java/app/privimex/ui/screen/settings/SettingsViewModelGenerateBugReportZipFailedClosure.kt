/*
 * Records a failed bug report ZIP build by ending the generating flag and storing an error text.
 */
package app.privimex.ui.screen.settings

import kotlinx.coroutines.CoroutineScope

internal class SettingsViewModelGenerateBugReportZipFailedClosure(
    private val viewModel: SettingsViewModel,
    private val e: Exception,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Preview and artifact keep their earlier values. An exception without a message gets the
        // fixed fallback text.
        viewModel._bugReportUiState.value = viewModel._bugReportUiState.value.copy(
            isGeneratingZip = false,
            error = e.message ?: "Failed to generate bug report ZIP.",
        )
    }
}
