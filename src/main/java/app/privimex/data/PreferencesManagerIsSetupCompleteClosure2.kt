package app.privimex.data

import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesManagerIsSetupCompleteClosure2 :
    suspend (FlowCollector<Boolean>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Boolean>, throwable: Throwable) {
        if (throwable !is IOException) {
            throw throwable
        }
        // On read failure, fall back to the value from empty preferences.
        val prefs = emptyPreferences()
        collector.emit(prefs[PreferencesManager.KEY_SETUP_COMPLETE] ?: false)
    }
}
