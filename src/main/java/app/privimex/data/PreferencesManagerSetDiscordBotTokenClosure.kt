package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the Discord bot token as given. An empty token is written, not removed.
 */
internal class PreferencesManagerSetDiscordBotTokenClosure(
    val token: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_DISCORD_BOT_TOKEN] = token
    }
}
