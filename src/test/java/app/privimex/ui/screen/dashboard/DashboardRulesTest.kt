package app.privimex.ui.screen.dashboard

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.privimex.BuildConfig
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.TestRootfs
import app.privimex.proot.BundleUpdateAttemptResult
import app.privimex.proot.BundleUpdateOutcome
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardRulesTest {
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
    private val prefs = app.preferencesManager

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun rewardCalendarContinuesTheRunAndResetsAfterAMissedDay() {
        val vm = DashboardViewModel(app)
        fun calendar(streak: Int, daysAgo: Long?) = runBlocking {
            prefs.setRewardStreak(streak)
            prefs.setRewardLastClaimDate(daysAgo?.let { LocalDate.now().minusDays(it).toString() } ?: "")
            vm.refreshRewardCalendarState()
            vm.rewardCalendar.value
        }
        fun DashboardViewModel.RewardCalendarUi.marks() =
            days.joinToString("") { if (it.checked) "x" else if (it.claimable) "o" else "." }

        assertEquals("o......", calendar(0, null).marks())
        assertEquals("xxxo...", calendar(3, 1).marks())
        val today = calendar(3, 0)
        assertEquals("xxx....", today.marks())
        assertTrue(today.claimedToday)
        assertEquals("o......", calendar(3, 2).marks())
        assertEquals("o......", calendar(7, 1).marks())
        assertEquals("xxxxxxx", calendar(7, 0).marks())
        assertFalse(calendar(7, 1).claimedToday)
    }

    @Test
    fun manualRetryInsideTheCooldownIsRefusedAndOutcomesMapToMessages() {
        TestRootfs.install(app)
        File(app.filesDir, "bundle_update_failure.json").writeText(
            JSONObject().put("version", BuildConfig.VERSION_CODE).put("at", System.currentTimeMillis())
                .put("message", "boom").toString(),
        )
        runBlocking { prefs.setBundleUpdateManualRetryUsed(true, BuildConfig.VERSION_CODE) }
        val vm = DashboardViewModel(app)
        vm.retryBundleUpdate()
        val end = System.currentTimeMillis() + 20_000
        while (vm.bundleAction.value != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(s(R.string.dashboard_update_action_manual_exhausted), vm.bundleActionMessage.value)

        fun message(type: BundleActionType, outcome: BundleUpdateOutcome, error: String? = null, cooldownMs: Long = 0L) =
            vm.bundleActionMessage(type, BundleUpdateAttemptResult(outcome, error, 0L, cooldownMs))
        assertEquals(
            s(R.string.dashboard_update_action_cooldown, 10),
            message(BundleActionType.RETRY, BundleUpdateOutcome.SKIPPED_COOLDOWN, cooldownMs = 9 * 60_000L + 1),
        )
        assertEquals(s(R.string.dashboard_update_action_done), message(BundleActionType.RETRY, BundleUpdateOutcome.UPDATED))
        assertEquals(s(R.string.dashboard_update_action_failed), message(BundleActionType.RETRY, BundleUpdateOutcome.FAILED))
        assertEquals(
            s(R.string.dashboard_update_recovery_done),
            message(BundleActionType.RECOVERY, BundleUpdateOutcome.SKIPPED_NOT_REQUIRED),
        )
        assertEquals("disk full", message(BundleActionType.RECOVERY, BundleUpdateOutcome.FAILED, "disk full"))
    }
}
