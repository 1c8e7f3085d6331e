package app.privimex.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.TestRootfs
import app.privimex.data.GatewayStatus
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private val app: PriviMexApp = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val gatewayStatus get() = app.processManager.gatewayState.value.status
    private val wasRunning get() = runBlocking { app.preferencesManager.gatewayWasRunning.first() }

    private fun waitFor(what: String, condition: () -> Boolean) {
        var tries = 1200
        while (!condition()) {
            check(tries-- > 0) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun text(id: Int) = nm.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun startShowsRunningNotificationWatchdogRestartsAndStopStops() {
        TestRootfs.install(app)
        GatewayService.start(app)
        val startIntent = shadowOf(app).nextStartedService
        assertEquals(GatewayService.ACTION_START, startIntent.action)
        val controller = Robolectric.buildService(GatewayService::class.java, startIntent).create().startCommand(0, 1)
        val service = controller.get()
        val first = shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT)
        assertEquals(app.getString(R.string.notification_starting), first.toString())

        waitFor("running notification") { text(GatewayService.NOTIFICATION_ID)?.matches(Regex("OC ✓ \\d+[smh].*")) == true }
        assertTrue(wasRunning)
        waitFor("start action end") { service.actionJobType == null }

        // The gateway dies while desired running: the watchdog starts it again.
        app.processManager.stopAll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GatewayService.WATCHDOG_INTERVAL_MS + 1_000))
        waitFor("watchdog restart") { gatewayStatus == GatewayStatus.RUNNING }

        GatewayService.stop(app)
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor("service stop") { shadowOf(service).isStoppedBySelf }
        assertEquals(GatewayStatus.STOPPED, gatewayStatus)
        assertFalse(wasRunning)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GatewayService.WATCHDOG_INTERVAL_MS + 1_000))
        assertNull(service.actionJobType)
        controller.destroy()
    }

    @Test
    fun pairingRequestPostsPairingNotification() {
        val controller = Robolectric.buildService(GatewayService::class.java).create()
        val file = File(app.prootManager.rootfsDir, "root/.openclaw/credentials/telegram-pairing.json")
        file.parentFile!!.mkdirs()
        file.writeText("""{"requests":[{"code":"ABC123","createdAt":"${Instant.now()}","meta":{"username":"alice"}}]}""")
        app.processManager.refreshPairingRequests()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 pairing request(s) waiting for approval", text(GatewayService.PAIRING_NOTIFICATION_ID))

        file.writeText("""{"requests":[]}""")
        app.processManager.refreshPairingRequests()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(nm.getNotification(GatewayService.PAIRING_NOTIFICATION_ID))
        controller.destroy()
    }

    @Test
    fun uptimeFormatAndWatchdogRule() {
        val service = Robolectric.buildService(GatewayService::class.java).get()
        assertEquals("42s", service.formatUptime(42))
        assertEquals("2m 5s", service.formatUptime(125))
        assertEquals("3h 7m", service.formatUptime(3 * 3600 + 7 * 60 + 9))

        assertTrue(GatewayService.shouldWatchdogRestart(true, false, GatewayStatus.ERROR))
        assertTrue(GatewayService.shouldWatchdogRestart(true, false, GatewayStatus.STOPPED))
        assertFalse(GatewayService.shouldWatchdogRestart(false, false, GatewayStatus.STOPPED))
        assertFalse(GatewayService.shouldWatchdogRestart(true, true, GatewayStatus.ERROR))
        assertFalse(GatewayService.shouldWatchdogRestart(true, false, GatewayStatus.RUNNING))
        assertFalse(GatewayService.shouldWatchdogRestart(true, false, GatewayStatus.STARTING))
    }
}
