/*
 * Renders the doctor-fix result title, showing the success string only when the observed result is
 * present and marked successful.
 */
package app.privimex.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.privimex.R

internal class SettingsScreenDoctorFixTitleClosure(
    private val doctorFixResult: State<SettingsViewModel.DoctorFixResult?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading State.value here makes this text recompose whenever the result changes, and a
        // null result falls through to the failure message.
        val result = doctorFixResult.value
        val message = if (result != null && result.success) {
            stringResource(R.string.settings_openclaw_doctor_fix_success)
        } else {
            stringResource(R.string.settings_openclaw_doctor_fix_failed)
        }
        Text(message)
    }
}
