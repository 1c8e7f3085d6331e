/*
 * Renders the body of a settings card as a composable function object that runs inside the card's
 * ColumnScope. A construction-time flag chooses between two boot auto-start toggles and a fixed
 * notice. Each toggle reads its on/off state from a State object and sends a tap to a view model
 * setter. The toggle keeps no state of its own, so its value comes back through that State.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.privimex.R

/** Card content with the boot auto-start toggles, or a notice when the build has no foreground gateway. */
internal class SettingsScreenGatewayCardClosure(
    private val supportsForegroundGateway: Boolean,
    private val viewModel: SettingsViewModel,
    private val autoStartCodexOnBoot: State<Boolean>,
    private val autoStartOpenClawOnBoot: State<Boolean>,
) : @Composable (ColumnScope) -> Unit {

    /**
     * The cardScope receiver is never used; both branches add their own Column inside the card.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // The flag is a constructor value, so one instance always takes the same branch on every
        // recomposition.
        if (supportsForegroundGateway) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Reading autoStartCodexOnBoot.value during composition makes this toggle
                // recompose when the State changes. The switch only shows a tap once the view
                // model's update reaches that State.
                SettingToggle(
                    title = stringResource(id = R.string.settings_autostart_codex_title),
                    description = stringResource(id = R.string.settings_autostart_codex_desc),
                    checked = autoStartCodexOnBoot.value,
                    onCheckedChange = viewModel::setAutoStartCodexOnBoot,
                )
                // The divider is inset 20dp on each side and uses outlineVariant at half opacity,
                // so it reads as a light separator between the two rows.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                )
                // This row works like the Codex toggle above, but uses autoStartOpenClawOnBoot and
                // its own setter.
                SettingToggle(
                    title = stringResource(id = R.string.settings_autostart_openclaw_title),
                    description = stringResource(id = R.string.settings_autostart_openclaw_desc),
                    checked = autoStartOpenClawOnBoot.value,
                    onCheckedChange = viewModel::setAutoStartOpenClawOnBoot,
                )
            }
        } else {
            // The notice gets its own 20dp padding and 8dp spacing, while the toggle branch leaves
            // spacing to SettingToggle.
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Background gateway disabled",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "This build does not declare foreground service permissions, so boot auto-start and watchdog recovery are unavailable.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
