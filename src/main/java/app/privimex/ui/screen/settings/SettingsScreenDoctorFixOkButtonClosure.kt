/*
 * Renders an OK text button that clears the doctor-fix result through the view model's
 * consumeDoctorFixResult. Its label comes from the platform's android.R.string.ok.
 */
package app.privimex.ui.screen.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class SettingsScreenDoctorFixOkButtonClosure(
    private val viewModel: SettingsViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = { viewModel.consumeDoctorFixResult() }) {
            Text(stringResource(android.R.string.ok))
        }
    }
}
