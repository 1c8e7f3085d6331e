/*
 * Forwards the Discord guild allowlist string from each Preferences snapshot downstream, emitting
 * an empty string when the key is unset; every value must be a Preferences.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DiscordGuildAllowlistCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as Preferences).get(PreferencesManager.KEY_DISCORD_GUILD_ALLOWLIST) ?: "")
    }
}
