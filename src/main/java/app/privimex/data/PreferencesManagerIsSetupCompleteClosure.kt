/*
 * Handler for catch on isSetupComplete: a read IOException yields a single false, since the key is
 * absent from empty preferences, and every other error is rethrown unchanged.
 */
package app.privimex.data

import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesManagerIsSetupCompleteClosure :
    suspend (FlowCollector<Boolean>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Boolean>, throwable: Throwable) {
        if (throwable !is IOException) {
            throw throwable
        }
        // On read failure, fall back to the value from empty preferences.
        collector.emit(emptyPreferences()[PreferencesManager.KEY_SETUP_COMPLETE] ?: false)
    }
}
