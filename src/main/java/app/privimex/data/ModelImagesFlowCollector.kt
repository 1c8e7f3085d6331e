/*
 * Maps each Preferences snapshot to whether the selected model takes images.
 */
package app.privimex.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ModelImagesFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key means false.
        val images = value[PreferencesManager.KEY_SELECTED_MODEL_IMAGES] ?: false
        collector.emit(images)
    }
}
