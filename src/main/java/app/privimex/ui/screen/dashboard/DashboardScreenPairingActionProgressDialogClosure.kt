/*
 * Shows the progress content for a pairing action that is under way: a spinner, the action label,
 * who the request is for, and its pairing code. It holds only the label and request it was built
 * with, and reads them each time invoke composes, so it has no state of its own.
 */
package app.privimex.ui.screen.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.privimex.R
import app.privimex.data.PairingRequest

internal class DashboardScreenPairingActionProgressDialogClosure(
    private val actionLabel: String,
    private val request: PairingRequest
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is passed, so the indicator spins indefinitely rather than showing
            // a fraction done.
            CircularProgressIndicator(modifier = Modifier.size(48.dp))
            // A literal ellipsis is appended to the label as given, so "Accepting" renders as
            // "Accepting...".
            Text(
                text = "$actionLabel...",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // Falls back to the pairing code when no username is known
            Text(
                text = request.username.ifBlank { request.code },
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            // The code is passed as the format argument of the string resource and set in
            // monospace; when the username is blank, the line above also shows the code, so it
            // appears twice.
            Text(
                text = stringResource(R.string.pairing_code_label, request.code),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
