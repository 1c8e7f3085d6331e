/*
 * Backs apiProvider: each collect starts a fresh collection of source and emits one provider name
 * per snapshot through ApiProviderCollector.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ApiProviderFlow(private val source: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    source.collect(ApiProviderCollector(collector))
  }
}
