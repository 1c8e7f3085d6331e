/*
 * Analytics calls only write Logcat lines under one tag; nothing is sent off the device.
 */
package app.privimex.analytics

import android.content.Context
import android.util.Log

/** Records analytics events and non-fatal errors to Logcat (Firebase Analytics is not served). */
class AnalyticsManager(context: Context) {
    fun logEvent(name: String, params: Map<String, Any?> = emptyMap()) {
        // Without parameters only the name is logged; otherwise the map's toString follows it,
        // such as "action_outcome {action=x, success=true}".
        Log.i(TAG, if (params.isEmpty()) name else "$name $params")
    }

    fun recordNonFatal(name: String, throwable: Throwable, keys: Map<String, Any?> = emptyMap()) {
        Log.w(TAG, "non-fatal $name $keys", throwable)
    }

    fun logActionOutcome(action: String, success: Boolean) {
        logEvent("action_outcome", mapOf("action" to action, "success" to success))
    }

    private companion object {
        const val TAG = "PriviMexAnalytics"
    }
}
