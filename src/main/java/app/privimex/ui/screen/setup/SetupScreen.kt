/*
 * Shows the first-run install screen and starts the install through a ViewModel. SetupViewModel
 * takes the app-wide setupManager from the Application, so the screen and the install coroutine
 * share one manager and its state flow. The screen collects that state and picks one of two
 * layouts by step. While a step is in progress, or the install is complete, it shows the step
 * label and progress. Otherwise it shows the archive picker and a start or retry button, which
 * calls start with the chosen Uri, or null if none was picked.
 */
package app.privimex.ui.screen.setup

import android.app.Application
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.proot.SetupStep
import app.privimex.ui.component.KeepScreenOnEffect
import kotlinx.coroutines.launch

/** Runs the install so it outlives configuration changes. */
internal class SetupViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws a ClassCastException unless the Application is a PriviMexApp.
     */
    val setupManager = (application as PriviMexApp).setupManager

    /**
     * Each call launches a new runSetup. The screen only shows the button that calls this when no
     * step is running. The coroutine is cancelled when the ViewModel is cleared.
     */
    fun start(archiveUri: Uri?) {
        viewModelScope.launch { setupManager.runSetup(archiveUri) }
    }
}

/**
 * First-run setup: shows storage and proot state, takes an optional rootfs archive and runs the
 * install with its step and progress; an error offers a retry. Completion moves the graph on.
 */
@Composable
fun SetupScreen() {
    // The ViewModel comes from the nearest ViewModelStoreOwner, so a rotation gets the same
    // instance and the running install.
    val viewModel: SetupViewModel = viewModel()
    val setupManager = viewModel.setupManager
    val state by setupManager.state.collectAsState()
    // Both values are computed once when the screen enters composition and are not rechecked on
    // recomposition.
    val prootAvailable = remember { setupManager.isProotAvailable() }
    val requiredMb = remember { setupManager.requiredStorageMb() }
    // Saved across configuration changes and state restoration, so a picked archive survives
    // rotation.
    var archiveUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // A cancelled picker returns null, which keeps the earlier choice instead of clearing it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) archiveUri = uri
    }
    val failed = state.step == SetupStep.FAILED
    // The screen counts as running for any step other than IDLE, COMPLETE or FAILED; for example,
    // FAILED gives failed=true and running=false, so the picker and retry button show.
    val running = !failed && state.step != SetupStep.IDLE && state.step != SetupStep.COMPLETE
    // Keeps the display awake only while running.
    KeepScreenOnEffect(running)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.setup_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(stringResource(R.string.setup_description))
        Text("${stringResource(R.string.setup_storage)}: ${stringResource(R.string.setup_storage_mb, requiredMb)}")
        Text(
            stringResource(if (prootAvailable) R.string.setup_proot_ready else R.string.setup_proot_unavailable),
            color = if (prootAvailable) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        )

        // COMPLETE keeps the progress layout rather than showing the buttons again.
        if (running || state.step == SetupStep.COMPLETE) {
            Text(stringResource(state.step.labelRes), fontWeight = FontWeight.SemiBold)
            // Clamped so out-of-range values draw a valid bar; for example, 1.2 becomes 1 and -0.1
            // becomes 0.
            LinearProgressIndicator(progress = { state.progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
            // toInt truncates, so 0.456 gives 45.6, shown as 45%.
            Text("${(state.progress.coerceIn(0f, 1f) * 100).toInt()}%", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Byte counts are only shown once a positive total is known.
            if (state.totalBytes > 0L) {
                Text(
                    "${stringResource(R.string.setup_storage_mb, state.downloadedBytes / MB)} / " +
                        stringResource(R.string.setup_storage_mb, state.totalBytes / MB),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Any MIME type is accepted; the picker does not filter by archive type.
            OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.setup_btn_select_rootfs))
            }
            // Falls back to the full Uri text when it has no last path segment.
            archiveUri?.let { Text(it.lastPathSegment ?: it.toString(), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (failed) {
                // Uses the state's error message when present, else the default message with an
                // empty argument.
                Text(state.error ?: stringResource(R.string.setup_error_default, ""), color = MaterialTheme.colorScheme.error)
            }
            Button(onClick = { viewModel.start(archiveUri) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (failed) R.string.setup_btn_retry else R.string.setup_btn_start))
            }
        }
    }
}

/**
 * 1,048,576 bytes; the integer division above truncates, so 5,500,000 bytes shows as 5.
 */
private const val MB = 1024L * 1024L
