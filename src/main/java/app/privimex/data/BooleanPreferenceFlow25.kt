package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class BooleanPreferenceFlow25(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect(BooleanPreferenceCollector25(collector))
    }
}
