/*
 * Draws the body of a recovery install progress card: a spinner, the title, an optional status
 * line, the description, a progress bar, a line with the percentage and step label, and, in byte
 * mode, a line with the transferred size. isFileCountMode decides how downloadedBytes and
 * totalBytes are read: as item counts printed raw inside the step line, or as byte sizes passed
 * through formatBytesForProgress. Every value is fixed when the instance is built, so new progress
 * needs a new instance. The class is a composable taking ColumnScope, so it fits column content
 * slots; the scope itself is never used.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SettingsScreenRecoveryInstallProgressCardContentClosure(
    private val titleText: String,
    private val statusText: String?,
    private val descriptionText: String,
    private val progress: Float,
    private val isFileCountMode: Boolean,
    private val downloadedBytes: Long,
    private val stepLabel: String,
    private val totalBytes: Long,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner has no progress value, so it keeps turning whatever progress holds.
            CircularProgressIndicator(modifier = Modifier.size(54.dp))
            Text(
                titleText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // When statusText is null, the line is left out, and spacedBy adds no gap for it.
            if (statusText != null) {
                Text(
                    statusText,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                descriptionText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            LinearProgressIndicator(
                progress = { progress.coerceIn(0.0f, 1.0f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp),
            )
            // Example in file-count mode: progress 0.456, stepLabel "Extracting", downloadedBytes
            // 12 and totalBytes 40 give "45% · Extracting · (12/40)"; toInt truncates rather than
            // rounds, and a totalBytes of 0 or less gives "(12/?)".
            val progressText = if (isFileCountMode) {
                // Negative counts are shown as 0.
                val processedCount = downloadedBytes.coerceAtLeast(0L)
                "${(progress.coerceIn(0.0f, 1.0f) * 100).toInt()}% · $stepLabel · ${if (totalBytes > 0L) "($processedCount/$totalBytes)" else "($processedCount/?)"}"
            } else {
                "${(progress.coerceIn(0.0f, 1.0f) * 100).toInt()}% · $stepLabel"
            }
            Text(
                progressText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The size line appears only in byte mode and only after some bytes have arrived;
            // without a known total it shows just the downloaded amount.
            if (!isFileCountMode && downloadedBytes > 0L) {
                val bytesText = if (totalBytes > 0L) {
                    "${formatBytesForProgress(downloadedBytes)} / ${formatBytesForProgress(totalBytes)}"
                } else {
                    formatBytesForProgress(downloadedBytes)
                }
                Text(
                    bytesText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
