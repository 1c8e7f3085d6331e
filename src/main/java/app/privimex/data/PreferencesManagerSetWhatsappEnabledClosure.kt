package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetWhatsappEnabledClosure(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // DataStore edit block that overwrites the WhatsApp-enabled flag with the given value.
        preferences[PreferencesManager.KEY_WHATSAPP_ENABLED] = enabled
    }
}
