package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class StringPreferenceFlow3(private val source: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
    source.collect(StringPreferenceCollector3(collector))
  }
}
