package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DiscordGuildAllowlistCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val t = value
        val s = (t as Preferences).get(PreferencesManager.KEY_DISCORD_GUILD_ALLOWLIST)
        downstream.emit(s ?: "")
    }
}
