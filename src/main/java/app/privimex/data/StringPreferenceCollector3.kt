package app.privimex.data

import androidx.datastore.preferences.core.Preferences

class StringPreferenceCollector3(private val downstream: kotlinx.coroutines.flow.FlowCollector<String>) :
    kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Unset, empty or "nvidia" falls back to "openrouter".
    downstream.emit(
      value[PreferencesManager.KEY_API_PROVIDER]?.takeIf { it.isNotEmpty() && it != "nvidia" } ?: "openrouter"
    )
  }
}
