package app.privimex.ui.screen.dashboard

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.TestRootfs
import app.privimex.data.ChannelConfig
import app.privimex.data.GatewayStatus
import app.privimex.service.GatewayService
import app.privimex.ui.CodexWebViewActivity
import app.privimex.ui.PasteAwareWebView
import app.privimex.ui.persistUrl
import app.privimex.ui.screen.settings.SettingsViewModel
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class DashboardScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
    private val prefs = app.preferencesManager
    private lateinit var activity: ComponentActivity
    private lateinit var controller: ActivityController<ComponentActivity>

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performScrollTo().performClick()
    // waitUntil does not run the paused main looper; Main-dispatched view model work must be let through.
    private fun waitFor(ms: Long = 30_000, done: () -> Boolean) =
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun open(): DashboardViewModel {
        val vm = DashboardViewModel(app)
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller.get()
        activity.setContent { DashboardScreen({}, {}, { _, _ -> }, vm) }
        shadowOf(app).clearStartedServices()
        return vm
    }

    private fun runService() =
        Robolectric.buildService(GatewayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    @After
    fun tearDown() {
        app.processManager.stopAll()
        // The next test starts with no screen of this one still composing.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    @Test
    fun startAsksForKeyThenRunsAndStopStops() {
        TestRootfs.install(app)
        runBlocking { prefs.setApiProvider("openrouter") }
        val vm = open()
        waitFor { vm.apiKeyMissing.value }
        tap(s(R.string.dashboard_btn_start))
        waitFor { shown(s(R.string.dashboard_apikey_required_title)) }
        rule.onNodeWithText(s(R.string.dashboard_apikey_dismiss)).performClick()
        runBlocking { prefs.setApiKey("sk-or-test") }
        waitFor { !vm.apiKeyMissing.value }

        tap(s(R.string.dashboard_btn_start))
        val service = runService()
        waitFor(60_000) { shown(s(R.string.dashboard_status_running)) }
        tap(s(R.string.dashboard_btn_stop))
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor { shown(s(R.string.dashboard_status_stopped)) }
        service.destroy()
    }

    @Test
    fun codexOpenStartsWebViewActivityAtTheLastPath() {
        TestRootfs.install(app)
        open()
        tap(s(R.string.codex_start))
        val service = runService()
        waitFor(60_000) { shown(s(R.string.codex_open)) }
        tap(s(R.string.codex_open))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CodexWebViewActivity::class.java.name, intent.component?.className)

        runBlocking { persistUrl(prefs, "/thread/7#end") }
        val web = Robolectric.buildActivity(CodexWebViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        fun View.webView(): PasteAwareWebView? =
            this as? PasteAwareWebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }
        assertEquals("http://127.0.0.1:18923/thread/7#end", shadowOf(web.window.decorView.webView()!!).lastLoadedUrl)
        app.processManager.stopCodexWebLocal()
        service.destroy()
    }

    @Test
    fun modelDialogListsProviderModelsAndSavesTheChoice() {
        runBlocking { prefs.setApiProvider("anthropic") }
        open()
        tap(s(R.string.dashboard_model_label, ""), substring = true)
        waitFor { shown("Claude Sonnet 4.5") }
        assertTrue(shown("Claude Opus 4.1"))
        rule.onNodeWithText("Claude Sonnet 4.5").performClick()
        waitFor { runBlocking { prefs.selectedModel.first() } == "claude-sonnet-4-5" }
        waitFor { shown(s(R.string.dashboard_model_label, "claude-sonnet-4-5")) }
    }

    @Test
    fun approvingPairingShowsProgressThenRemovesTheRequest() {
        TestRootfs.install(app)
        File(app.prootManager.rootfsDir, "root/.openclaw/credentials/telegram-pairing.json").apply { parentFile?.mkdirs() }
            .writeText("""{"version":1,"requests":[{"id":"u1","code":"ABC123","createdAt":"${Instant.now()}","meta":{"username":"bob"}}]}""")
        app.processManager.refreshPairingRequests()
        open()
        waitFor { shown("bob") }
        tap(s(R.string.pairing_approve))
        assertTrue(shown(s(R.string.pairing_approve) + "..."))
        waitFor { !shown("bob") }
        assertFalse(shown(s(R.string.pairing_approve) + "..."))
        assertEquals(1, ShadowLog.getLogsForTag("PriviMexAnalytics").count { it.msg.contains("pairing_approve") })
    }

    @Test
    fun whatsAppQrDialogShowsTheGatewayQrThenLinks() {
        TestRootfs.install(app)
        runBlocking { prefs.setWhatsappEnabled(true) }
        app.processManager.start("openrouter", "sk-or-test", "openrouter/auto", "", ChannelConfig(false, false, "", true, ""),
            false, false, 200_000, 4_096, "")
        open()
        waitFor {
            app.processManager.gatewayState.value.status == GatewayStatus.RUNNING && shown(s(R.string.whatsapp_connect_btn))
        }
        tap(s(R.string.whatsapp_connect_btn))
        waitFor {
            rule.onAllNodesWithContentDescription(s(R.string.dashboard_whatsapp_qr_title)).fetchSemanticsNodes().isNotEmpty()
        }
        waitFor { shown(s(R.string.whatsapp_connected)) }
        val settings = SettingsViewModel(app) // reads the linked state back, as on the next start
        waitFor { settings.isWhatsAppLinked.value }
    }

    @Test
    fun claimAfterRewardedAdRaisesStreakAndCelebrates() {
        runBlocking {
            prefs.setRewardStreak(2)
            prefs.setRewardLastClaimDate(LocalDate.now().minusDays(1).toString())
        }
        val vm = open()
        waitFor { app.adManager.rewardedAdReady.value && vm.rewardCalendar.value.streak == 2 }
        waitFor { shown(s(R.string.reward_calendar_watch_ad)) }
        tap(s(R.string.reward_calendar_watch_ad))
        waitFor { shown(s(R.string.reward_calendar_unlocked)) }
        assertTrue(shown(s(R.string.reward_calendar_day_claimed, 3)))
        assertEquals(3, runBlocking { prefs.rewardStreakCount.first() })
        rule.onNodeWithText(s(android.R.string.ok)).performClick()
        waitFor { !shown(s(R.string.reward_calendar_unlocked)) }
    }
}
