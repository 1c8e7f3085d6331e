package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DiscordRequireMentionCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val t = value
        val b = (t as Preferences).get(PreferencesManager.KEY_DISCORD_REQUIRE_MENTION)
        downstream.emit(b ?: true)
    }
}
