/*
 * Reads the require-mention flag from each Preferences snapshot; unlike the other Boolean
 * collectors here, it defaults to true when the key is missing.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DiscordRequireMentionCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as Preferences).get(PreferencesManager.KEY_DISCORD_REQUIRE_MENTION) ?: true)
    }
}
