/*
 * Applies a successful bug report ZIP build to the view model's bug report state. Because the
 * state is replaced with a copy, fields not named here, such as isPreviewing and isExporting, keep
 * their values. The state flow is written directly and the scope is not used.
 */
package app.privimex.ui.screen.settings

import app.privimex.data.BugReportZipArtifact
import app.privimex.ui.screen.settings.SettingsViewModel.BugReportArtifactInfo
import app.privimex.ui.screen.settings.SettingsViewModel.BugReportPreview

import kotlinx.coroutines.CoroutineScope

// Publishes the finished ZIP to the bug report state and clears any error.
internal class SettingsViewModelGenerateBugReportZipDoneClosure(
    private val viewModel: SettingsViewModel,
    private val preview: BugReportPreview,
    private val artifact: BugReportZipArtifact,
    private val artifactInfo: BugReportArtifactInfo?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null artifactInfo overwrites any earlier info with null instead of keeping it.
        viewModel._bugReportUiState.value = viewModel._bugReportUiState.value.copy(
            isGeneratingZip = false,
            preview = preview,
            artifact = artifact,
            artifactInfo = artifactInfo,
            error = null,
        )
    }
}
