/*
 * Supplies a button's text as a composable RowScope lambda object, picking between two string
 * resources from one State flag.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.privimex.R

// Label of the recovery button, switching text while the recovery install runs.
internal class SettingsScreenRecoveryButtonLabelClosure(
    private val isRecoveryInstallRunning: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        Text(
            text =
                if (isRecoveryInstallRunning.value) {
                    stringResource(R.string.settings_openclaw_doctor_fix_running)
                } else {
                    stringResource(R.string.dashboard_update_action_recover)
                },
        )
    }
}
