/*
 * Forwards the string stored under KEY_APP_LANGUAGE_TAG from each Preferences snapshot downstream,
 * emitting an empty string when the key is absent.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLanguageTagCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_APP_LANGUAGE_TAG] ?: "")
    }
}
