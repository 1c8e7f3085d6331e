/*
 * Draws the recovery install progress dialog as a rounded, surface-colored card in the middle of
 * the screen. Everything inside the card is handed to
 * SettingsScreenRecoveryInstallProgressCardContentClosure. All eight values are fixed when this
 * object is built and passed on unchanged, so showing new progress needs a new instance.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsScreenRecoveryInstallProgressDialogClosure(
    private val titleText: String,
    private val statusText: String?,
    private val descriptionText: String,
    private val progress: Float,
    private val isFileCountMode: Boolean,
    private val downloadedBytes: Long,
    private val stepLabel: String,
    private val totalBytes: Long,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The box fills the whole area with 20dp padding on every side. The full-width card is
        // therefore centered and sits 20dp from each edge, so on a 360dp-wide screen it is 320dp
        // wide.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                content = { SettingsScreenRecoveryInstallProgressCardContentClosure(
                    titleText,
                    statusText,
                    descriptionText,
                    progress,
                    isFileCountMode,
                    downloadedBytes,
                    stepLabel,
                    totalBytes
                )(this) }
            )
        }
    }
}
