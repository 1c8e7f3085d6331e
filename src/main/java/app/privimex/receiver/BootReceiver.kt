/*
 * Starts Codex, the OpenClaw gateway or both after the device boots, as the two auto-start
 * preferences say.
 */
package app.privimex.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.privimex.PriviMexApp
import app.privimex.service.GatewayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** On BOOT_COMPLETED starts Codex and/or the OpenClaw gateway as the auto-start settings say. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync keeps the broadcast alive past onReceive while the preferences are read on an IO
        // coroutine. The finally block ends it even if reading fails.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = (context.applicationContext as PriviMexApp).preferencesManager
                // first() reads each stored setting once; the service starts only if at least one
                // is on, and with exactly those flags.
                val codex = prefs.autoStartCodexOnBoot.first()
                val openClaw = prefs.autoStartOpenClawOnBoot.first()
                if (codex || openClaw) GatewayService.start(context, startCodex = codex, startOpenClaw = openClaw)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
