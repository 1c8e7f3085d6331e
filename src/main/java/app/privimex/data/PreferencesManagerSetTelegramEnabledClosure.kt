package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetTelegramEnabledClosure(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // DataStore edit block that overwrites the Telegram-enabled flag with the given value.
        preferences[PreferencesManager.KEY_TELEGRAM_ENABLED] = enabled
    }
}
