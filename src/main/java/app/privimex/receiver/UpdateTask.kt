package app.privimex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import app.privimex.PriviMexApp
import app.privimex.service.GatewayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Runs after MY_PACKAGE_REPLACED ([UpdateReceiver]): refreshes the rootfs bridge scripts, brings the
 * gateway back when it was running before the update, then finishes the broadcast.
 */
class UpdateTask(
    private val context: Context,
    private val pendingResult: BroadcastReceiver.PendingResult,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val app = context.applicationContext as PriviMexApp
            if (app.prootManager.isRootfsInstalled()) app.setupManager.refreshBridgeScripts()
            if (app.preferencesManager.gatewayWasRunning.first()) GatewayService.start(app)
        } catch (e: Exception) {
            Log.e("UpdateTask", "Post-update refresh failed", e)
        } finally {
            pendingResult.finish()
        }
    }
}
