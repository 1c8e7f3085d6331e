package app.privimex.ui.screen.settings

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.TestRootfs
import app.privimex.data.GatewayState
import app.privimex.data.GatewayStatus
import app.privimex.proot.BundleUpdateProgress
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
    private val prefs = app.preferencesManager

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun <T> read(flow: Flow<T>): T = runBlocking { flow.first() }
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun pick(text: String) = rule.onNodeWithText(text).performClick()
    // waitUntil alone does not run the paused main looper, where the view model's coroutines resume.
    private fun waitFor(ms: Long = 20_000, done: () -> Boolean) =
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun open(appContext: Boolean = false): ComponentActivity {
        TestRootfs.install(app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A fresh factory: the default one is a static singleton holding the first test's app.
        val owner = object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
            override val viewModelStore = ViewModelStore()
            override val defaultViewModelProviderFactory = ViewModelProvider.AndroidViewModelFactory(app)
        }
        activity.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                if (appContext) {
                    CompositionLocalProvider(LocalContext provides app) { SettingsScreen(onBack = {}, onOpenLogs = {}) }
                } else {
                    SettingsScreen(onBack = {}, onOpenLogs = {})
                }
            }
        }
        return activity
    }

    @Test
    fun providerKeyAndGptSubscriptionComeBackThroughPreferences() {
        open()
        tap(s(R.string.settings_current_provider))
        pick(s(R.string.onboarding_provider_anthropic))
        waitFor { read(prefs.apiProvider) == "anthropic" }

        app.processManager._gatewayState.value = GatewayState(status = GatewayStatus.RUNNING) // a saved change offers a restart
        tap(s(R.string.settings_api_key))
        pick(s(R.string.settings_api_key_save))
        rule.waitForIdle()
        assertEquals("", read(prefs.apiKey))
        assertFalse(shown(s(R.string.settings_restart_confirm_message)))

        tap(s(R.string.settings_api_key))
        rule.onNode(hasSetTextAction()).performTextInput("sk-ant-test-key")
        pick(s(R.string.settings_api_key_save))
        waitFor { read(prefs.apiKey) == "sk-ant-test-key" }
        pick("Later")
        app.processManager._gatewayState.value = GatewayState()

        tap(s(R.string.settings_current_provider))
        pick(s(R.string.onboarding_provider_openai))
        waitFor { read(prefs.apiProvider) == "openai" }
        tap(s(R.string.settings_api_type))
        pick(s(R.string.settings_provider_openai_codex, s(R.string.onboarding_provider_openai)))
        waitFor { read(prefs.apiProvider) == "openai-codex" && read(prefs.selectedModel) == "gpt-5.4-mini" }

        tap(s(R.string.settings_current_provider))
        pick(s(R.string.onboarding_provider_openai_compatible))
        waitFor { read(prefs.apiProvider) == "openai-compatible" }
        tap(s(R.string.settings_api_key))
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("llama3.1:8b")
        pick(s(R.string.settings_api_key_save))
        waitFor { read(prefs.selectedModel) == "llama3.1:8b" }
    }

    @Test
    fun languageDialogSetsTheTag() {
        open(appContext = true)
        tap(s(R.string.settings_app_language))
        rule.onNodeWithText("Deutsch").performScrollTo().performClick()
        waitFor { read(prefs.appLanguageTag) == "de" }
    }

    @Test
    fun autoStartToggleIsSavedAndDoctorFixShowsItsResult() {
        open()
        tap(s(R.string.settings_autostart_openclaw_title))
        waitFor { read(prefs.autoStartOpenClawOnBoot) }

        tap(s(R.string.settings_openclaw_doctor_fix))
        waitFor(60_000) { shown(s(R.string.settings_openclaw_doctor_fix_success)) }
        assertTrue(shown("Doctor: nothing to fix"))
        pick(s(android.R.string.ok))
        waitFor { !shown(s(R.string.settings_openclaw_doctor_fix_success)) }
    }

    @Test
    fun recoveryInstallReportsProgressThenItsResult() {
        TestRootfs.installProot(app)
        TestRootfs.serveRelease(app)
        val vm = SettingsViewModel(app)
        val seen = mutableListOf<BundleUpdateProgress>()
        CoroutineScope(Dispatchers.Unconfined).launch { vm.recoveryProgress.filterNotNull().collect { seen += it } }
        vm.runRecoveryInstall()
        assertTrue(vm.isRecoveryInstallRunning.value)
        val end = System.currentTimeMillis() + 120_000
        while (vm.isRecoveryInstallRunning.value && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(seen.isNotEmpty())
        assertEquals(null, vm.recoveryProgress.value)
        assertEquals(s(R.string.dashboard_update_recovery_done), ShadowToast.getTextOfLatestToast().lineSequence().first())
    }

    @Test
    @Config(qualifiers = "w411dp-h1600dp") // the bug report dialog's buttons fit on screen
    fun feedbackFiresEmailIntentAndBugReportWritesZipAfterConsent() {
        val activity = open()
        app.processManager._gatewayState.value = GatewayState(errorMessage = "config apiKey=hunter2secret")
        pick("Feedback")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.action)
        assertTrue(email.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.isNotEmpty())
        val processError = File(app.cacheDir, "shared").listFiles()!!.single { it.name.endsWith("process_error.txt") }
        assertFalse(processError.readText().contains("hunter2secret"))
        app.processManager._gatewayState.value = GatewayState()

        tap(s(R.string.bug_report_title))
        waitFor { shown(s(R.string.bug_report_consent_checkbox)) }
        rule.onNodeWithText(s(R.string.bug_report_generate_action)).assertIsNotEnabled()
        pick(s(R.string.bug_report_consent_checkbox))
        pick(s(R.string.bug_report_generate_action))
        waitFor { shown(s(R.string.bug_report_send_email)) }
        val zip = File(app.cacheDir, "shared").listFiles()!!.single { it.name.endsWith(".zip") }
        ZipFile(zip).use { assertNotNull(it.getEntry("bug_report.json")) }
    }

    @Test
    fun premiumDialogShowsBillingUnavailable() {
        open()
        tap(s(R.string.premium_status_title))
        waitFor { shown(s(R.string.premium_banner_billing_unavailable)) }
    }

    @Test
    fun codexappVersionsAreListedNewestFirst() {
        val base = TestRootfs.serve("""{"versions":{"0.1.9":{},"0.1.10":{},"x":{},"1.0.0":{},"0.2":{}}}""".toByteArray())
        val vm = SettingsViewModel(app)
        vm.fetchCodexappVersions("$base/codexapp")
        val end = System.currentTimeMillis() + 20_000
        while (vm.codexappVersions.value.size == 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(listOf("latest", "dev", "1.0.0", "0.2", "0.1.10", "0.1.9", "x"), vm.codexappVersions.value)
    }

    @Test
    fun formatBytesForProgressPicksTheUnit() {
        assertEquals("512 B", formatBytesForProgress(512))
        assertEquals("1.5 KB", formatBytesForProgress(1536))
        assertEquals("1.0 MB", formatBytesForProgress(1024L * 1024))
        assertEquals("2.5 GB", formatBytesForProgress(5L * 512 * 1024 * 1024))
    }
}
