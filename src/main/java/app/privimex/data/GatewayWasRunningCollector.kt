package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GatewayWasRunningCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val t = value
        val b = (t as Preferences).get(PreferencesManager.KEY_GATEWAY_WAS_RUNNING)
        downstream.emit(b ?: false)
    }
}
