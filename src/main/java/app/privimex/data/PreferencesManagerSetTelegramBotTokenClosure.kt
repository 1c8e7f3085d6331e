package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetTelegramBotTokenClosure(
    private val token: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Stores the Telegram bot token as given. An empty token is written, not removed.
        preferences[PreferencesManager.KEY_TELEGRAM_BOT_TOKEN] = token
    }
}
