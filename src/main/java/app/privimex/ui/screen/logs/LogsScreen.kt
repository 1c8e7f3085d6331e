/*
 * Shows one scrolling list: the session log entries, read once from ProcessManager on an IO
 * thread, followed by the live gateway log lines from its logs flow. The list jumps to its last
 * row whenever the combined count changes. While both parts are empty, a message replaces the
 * list.
 */
package app.privimex.ui.screen.logs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.data.SessionLogEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gateway log lines (following new ones at the bottom) and the recorded session log entries. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogsScreen(onBack: () -> Unit) {
    val processManager = (LocalContext.current.applicationContext as PriviMexApp).processManager
    val logs by processManager.logs.collectAsState()
    // Starts empty and is filled once; session entries added later appear only when the screen is
    // composed again.
    var sessions by remember { mutableStateOf(emptyList<SessionLogEntry>()) }
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) {
        // The read happens off the main thread, and the assignment then triggers recomposition.
        sessions = withContext(Dispatchers.IO) { processManager.getSessionLogEntries() }
    }
    // Both sections share one LazyColumn with sessions first, so the last index is this sum minus
    // one.
    val total = sessions.size + logs.size
    // Re-runs on every change of the count: 3 sessions plus 10 log lines scroll to index 12. A
    // count of zero skips the scroll, because index -1 is invalid.
    LaunchedEffect(total) {
        if (total > 0) listState.scrollToItem(total - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.dashboard_log_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        if (total == 0) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.dashboard_log_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Skips the list so the empty message is the only content.
            return@Scaffold
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
        ) {
            // Session rows come before log lines, matching the index used for scrolling.
            items(sessions) { entry -> SessionEntryRow(entry) }
            items(logs) { line ->
                Text(line, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun SessionEntryRow(entry: SessionLogEntry) {
    // Vertical padding sits outside the surface background and the 8dp padding inside it, which
    // spaces the cards apart.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(MaterialTheme.colorScheme.surface)
            .padding(8.dp),
    ) {
        // Null fields are dropped: timestamp 1700 with role "assistant" and no model or stop
        // reason reads "1700 · assistant".
        Text(
            listOfNotNull("${entry.timestamp}", entry.role, entry.model, entry.stopReason).joinToString(" · "),
            style = MaterialTheme.typography.labelMedium,
        )
        // The error line appears only for entries that carry a message.
        entry.errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
