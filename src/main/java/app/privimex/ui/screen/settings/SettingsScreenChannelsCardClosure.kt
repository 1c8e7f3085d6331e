/*
 * Builds the channel settings card content as a composable lambda object: a column with a WhatsApp
 * toggle, then Telegram and Discord rows, with thin dividers between them. Every value is read
 * through State inside invoke, so the rows recompose when the caller's state changes. The toggle
 * writes through the view model, while the two token rows only set a dialog flag in MutableState
 * owned by the caller.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.privimex.R

// Card content listing the WhatsApp, Telegram and Discord channel settings.
internal class SettingsScreenChannelsCardClosure(
    private val viewModel: SettingsViewModel,
    private val isWhatsAppLinked: State<Boolean>,
    private val whatsappEnabled: State<Boolean>,
    private val telegramBotToken: State<String>,
    private val showTelegramTokenDialog: MutableState<Boolean>,
    private val discordBotToken: State<String>,
    private val showDiscordTokenDialog: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // Wraps the three rows in their own Column, nested inside the card's column scope, so they
        // stack as one block.
        Column {
            SettingToggle(
                stringResource(R.string.settings_channel_whatsapp),
                if (isWhatsAppLinked.value) {
                    stringResource(R.string.whatsapp_connected)
                } else {
                    stringResource(R.string.settings_whatsapp_desc)
                },
                whatsappEnabled.value,
                { viewModel.setWhatsappEnabled(it) },
            )
            // Inset 20dp on each side and drawn at half the alpha of outlineVariant, so the
            // separator stays faint.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
            // Tapping only raises the dialog flag; the token itself is never edited here.
            SettingClickableRow(
                stringResource(R.string.settings_channel_telegram),
                if (telegramBotToken.value.isNotBlank()) {
                    stringResource(R.string.settings_api_key_configured)
                } else {
                    stringResource(R.string.settings_api_key_not_configured)
                },
                { showTelegramTokenDialog.value = true },
                if (telegramBotToken.value.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else null,
            )
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
            // Mirrors the Telegram row, using the Discord token and its own dialog flag.
            SettingClickableRow(
                stringResource(R.string.settings_channel_discord),
                if (discordBotToken.value.isNotBlank()) {
                    stringResource(R.string.settings_api_key_configured)
                } else {
                    stringResource(R.string.settings_api_key_not_configured)
                },
                { showDiscordTokenDialog.value = true },
                if (discordBotToken.value.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else null,
            )
        }
    }
}
