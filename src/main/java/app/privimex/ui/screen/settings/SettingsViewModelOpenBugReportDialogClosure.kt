/*
 * Switches the bug report state into preview mode with the given preview and clears both the
 * exporting and ZIP-generating flags at the same time.
 */
package app.privimex.ui.screen.settings

import app.privimex.ui.screen.settings.SettingsViewModel.BugReportPreview

import kotlinx.coroutines.CoroutineScope

internal class SettingsViewModelOpenBugReportDialogClosure(
    private val viewModel: SettingsViewModel,
    private val preview: BugReportPreview,
    private val openErrorMessage: String?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // openErrorMessage replaces any earlier error, so passing null clears it while the preview
        // still opens.
        viewModel._bugReportUiState.value = viewModel._bugReportUiState.value.copy(
            isPreviewing = true,
            isExporting = false,
            isGeneratingZip = false,
            preview = preview,
            error = openErrorMessage,
        )
    }
}
