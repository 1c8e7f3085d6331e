/*
 * Maps each Preferences snapshot to the custom webview URL for the wrapped collector; an unset key
 * becomes an empty string.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomWebviewUrlFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_CUSTOM_WEBVIEW_URL] ?: "")
    }
}
