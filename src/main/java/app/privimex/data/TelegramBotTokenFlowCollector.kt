/*
 * Turns each preferences snapshot into one downstream emission of the stored Telegram bot token
 * string.
 */
package app.privimex.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class TelegramBotTokenFlowCollector<T : Preferences>(private val downstream: FlowCollector<String>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // An unset key emits an empty string, never null.
        downstream.emit(value[PreferencesManager.KEY_TELEGRAM_BOT_TOKEN] ?: "")
    }
}
