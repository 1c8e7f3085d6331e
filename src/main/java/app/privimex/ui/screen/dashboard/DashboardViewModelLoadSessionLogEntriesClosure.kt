package app.privimex.ui.screen.dashboard

import app.privimex.data.SessionLogEntry
import kotlinx.coroutines.CoroutineScope

/** Loads the session log entries from the process manager. */
class DashboardViewModelLoadSessionLogEntriesClosure(
    private val viewModel: DashboardViewModel
) : suspend (CoroutineScope) -> List<SessionLogEntry> {
    override suspend fun invoke(scope: CoroutineScope): List<SessionLogEntry> {
        return viewModel.app.processManager.getSessionLogEntries()
    }
}
