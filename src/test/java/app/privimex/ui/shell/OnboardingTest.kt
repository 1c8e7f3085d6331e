/*
 * Exercises onboarding after setup is marked complete: a refused and then an accepted manual key,
 * and the OpenRouter code exchange. The exchange tests serve /api/v1/auth/keys on a local
 * HttpServer and point OpenRouterAuth.apiBaseUrl at it. They launch MainActivity with a privimex
 * callback intent and then check the request body it sent and the stored preferences. The Codex
 * test runs OnboardingViewModel in its own ViewModelStore against the fixed callback port 1455.
 * Clearing that store must release the port.
 */
package app.privimex.ui.shell

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.privimex.MainActivity
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.auth.OpenRouterAuth
import app.privimex.ui.screen.onboarding.OnboardingViewModel
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()

    init {
        forgetPreviousTestApp()
    }
    private val prefs get() = app.preferencesManager

    /**
     * Runs before each test, so every launch skips setup and lands on the welcome screen.
     */
    @Before
    fun setUp() = runBlocking(Dispatchers.IO) { prefs.setSetupComplete(true) }

    @Test
    fun emptyManualKeyIsRefusedAndAKeyCompletesOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.awaitText(app.getString(R.string.welcome_manual_input))
            rule.onNodeWithText(app.getString(R.string.welcome_manual_input)).performScrollTo().performClick()
            // Pressing done with the key field still empty must show the invalid-key message and
            // leave onboarding incomplete.
            rule.onNodeWithText(app.getString(R.string.onboarding_btn_done)).performScrollTo().performClick()
            rule.awaitText(app.getString(R.string.onboarding_apikey_invalid))
            assertFalse(runBlocking { prefs.isOnboardingComplete.first() })

            rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("sk-or-manual")
            rule.onNodeWithText(app.getString(R.string.onboarding_btn_done)).performScrollTo().performClick()
            rule.awaitText(app.getString(R.string.dashboard_status_stopped), substring = true)
            assertEquals("sk-or-manual", runBlocking { prefs.apiKey.first() })
        }
    }

    /**
     * Holds the last JSON body the key server received. It is written on the server's thread and
     * read after the awaited result.
     */
    private var request = JSONObject()

    /** Serves OpenRouter's /auth/keys on a local port, answering [status] with [body], while [block] runs. */
    private fun withKeyServer(status: Int, body: String, block: () -> Unit) {
        // Port 0 lets the OS pick a free port, which is then read back into the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/v1/auth/keys") { exchange ->
                request = JSONObject(exchange.requestBody.readBytes().decodeToString())
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        // All of OpenRouterAuth's key requests now go to the local server until the finally block
        // restores the public URL.
        OpenRouterAuth.apiBaseUrl = "http://127.0.0.1:${server.address.port}/api/v1"
        // Called before the callback so that the later exchange can send a code_verifier, which
        // the test expects to be 43 characters.
        OpenRouterAuth.buildAuthUri(app)
        // The callback carries code "abc123", which the server expects back in the request body.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("privimex://auth/callback?code=abc123"))
            .setClass(app, MainActivity::class.java)
        try {
            ActivityScenario.launch<MainActivity>(intent).use { block() }
        } finally {
            // Restoring the URL here keeps later tests from calling a stopped port.
            server.stop(0)
            OpenRouterAuth.apiBaseUrl = "https://openrouter.ai/api/v1"
        }
    }

    @Test
    fun openRouterCallbackExchangesTheCodeForAKey() = withKeyServer(200, """{"key":"sk-or-exchanged"}""") {
        rule.await { runBlocking { prefs.isOnboardingComplete.first() } }
        assertEquals("abc123", request.getString("code"))
        assertEquals("S256", request.getString("code_challenge_method"))
        // 43 characters is the shortest PKCE verifier allowed, the base64url form of 32 bytes
        // without padding.
        assertEquals(43, request.getString("code_verifier").length)
        assertEquals("sk-or-exchanged", runBlocking { prefs.apiKey.first() })
        assertEquals("openrouter", runBlocking { prefs.apiProvider.first() })
    }

    @Test
    fun refusedExchangeShowsTheErrorAndKeepsOnboarding() = withKeyServer(400, """{"error":"bad code"}""") {
        // A 400 answer must surface its status in the UI while the key stays "" and onboarding
        // stays incomplete.
        rule.awaitText("HTTP 400", substring = true)
        assertFalse(runBlocking { prefs.isOnboardingComplete.first() })
        assertEquals("", runBlocking { prefs.apiKey.first() })
    }

    @Test
    fun codexCallbackWithoutACodeIsRefusedAndClearingTheScreenFreesItsPort() {
        // Registers a fake browser so that the view model's ACTION_VIEW intent resolves and is
        // recorded instead of failing.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Main" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE), browser,
        )
        // A separate store lets the test trigger the view model's clearing on its own.
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[OnboardingViewModel::class.java]
        vm.launchCodexAuth(app)
        // The recorded authorization URL carries the state that a genuine callback must echo.
        val state = shadowOf(app).nextStartedActivity.data!!.getQueryParameter("state")
        rule.await { vm.codexCallbackServer != null }
        // A callback with the right state but an error and no code is expected to be answered with
        // HTTP 400.
        val refused = URL("http://127.0.0.1:1455/auth/callback?error=access_denied&state=$state").openConnection() as HttpURLConnection
        assertEquals(400, refused.responseCode)
        store.clear()
        // The port can be bound again only after clearing the view model has closed its callback
        // server.
        rule.await { runCatching { ServerSocket(1455).close() }.isSuccess }
    }
}
