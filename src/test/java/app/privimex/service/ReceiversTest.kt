package app.privimex.service

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.concurrent.futures.ResolvableFuture
import androidx.work.Data
import androidx.work.DelegatingWorkerFactory
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.privimex.PriviMexApp
import app.privimex.receiver.ReengagementNotificationWorker
import app.privimex.receiver.ReminderReceiver
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app: PriviMexApp = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun broadcastAndAwaitStart(action: String): Intent {
        app.sendBroadcast(Intent(action))
        var tries = 500
        while (shadowOf(app).peekNextStartedService() == null) {
            check(tries-- > 0) { "no service started after $action" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return shadowOf(app).nextStartedService
    }

    @Test
    fun bootAndUpdateBroadcastsStartWhatPreferencesSay() {
        val prefs = app.preferencesManager
        runBlocking {
            prefs.setAutoStartCodexOnBoot(true)
            prefs.setAutoStartOpenClawOnBoot(false)
        }
        val boot = broadcastAndAwaitStart(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(GatewayService.ACTION_START, boot.action)
        assertTrue(boot.getBooleanExtra("start_codex", false))
        assertFalse(boot.getBooleanExtra("start_openclaw", true))

        runBlocking { prefs.setGatewayWasRunning(true) }
        val update = broadcastAndAwaitStart(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(GatewayService.ACTION_START, update.action)
        assertTrue(update.getBooleanExtra("start_openclaw", false))
    }

    @Test
    fun reminderAlarmAndReengagementWorkerPostTheirNotifications() {
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        val alarmIntent = shadowOf(alarm.operation).savedIntent
        assertEquals(ReminderReceiver::class.java.name, alarmIntent.component?.className)
        ReminderReceiver().onReceive(app, alarmIntent)
        assertNotNull(nm.getNotification(ReminderReceiver.REMINDER_NOTIFICATION_ID))

        // WorkManager's test artifact isn't served here: build the worker's parameters as WorkManager would.
        val direct = Executor { it.run() }
        val done = ResolvableFuture.create<Void>()
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct, Dispatchers.Default,
            WorkManagerTaskExecutor(direct), DelegatingWorkerFactory(), { _, _, _ -> done }, { _, _, _ -> done },
        )
        val worker = ReengagementNotificationWorker(app, params)
        runBlocking { app.preferencesManager.setLastAppOpenedAt(System.currentTimeMillis()) }
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertNull(nm.getNotification(ReengagementNotificationWorker.NOTIFICATION_ID))

        runBlocking {
            app.preferencesManager.setLastAppOpenedAt(System.currentTimeMillis() - ReengagementNotificationWorker.IDLE_MS - 1_000)
        }
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertNotNull(nm.getNotification(ReengagementNotificationWorker.NOTIFICATION_ID))
    }
}
