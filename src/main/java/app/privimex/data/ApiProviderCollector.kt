/*
 * Maps each preferences snapshot to one provider name; ApiProviderFlow installs it, and apiKey and
 * setApiKey file keys under whatever name it emits.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ApiProviderCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Unset, empty or "nvidia" falls back to "openrouter".
    downstream.emit(
      value[PreferencesManager.KEY_API_PROVIDER]?.takeIf { it.isNotEmpty() && it != "nvidia" } ?: "openrouter"
    )
  }
}
