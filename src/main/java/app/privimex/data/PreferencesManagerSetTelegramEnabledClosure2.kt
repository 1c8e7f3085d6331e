package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetTelegramEnabledClosure2(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_TELEGRAM_ENABLED] = enabled
    }
}
