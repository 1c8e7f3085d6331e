/*
 * Waits deferMs in the calling coroutine, then runs performIntentStart, logging any exception
 * instead of propagating it.
 */
package app.privimex.proot

import android.content.Intent
import android.util.Log

import kotlinx.coroutines.delay

import org.json.JSONObject

private suspend fun DeviceBridge.deferIntentStart(deferMs: Long, start: String, json: JSONObject, intent: Intent) {
    // A coroutine cancelled during this wait leaves before the intent is started.
    delay(deferMs)
    try {
        performIntentStart(start, json, intent)
    } catch (e: Exception) {
        Log.e("DeviceBridge", "Deferred intent failed: $intent", e)
    }
}
