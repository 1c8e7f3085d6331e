/*
 * Maps each Preferences snapshot to the last webview path for the wrapped collector; an unset key
 * becomes an empty string.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastWebviewPathFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_LAST_WEBVIEW_PATH] ?: "")
    }
}
