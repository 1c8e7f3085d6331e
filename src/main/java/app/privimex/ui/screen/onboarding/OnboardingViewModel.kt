/*
 * Drives onboarding sign-in and publishes its progress as an OnboardingState flow that the screen
 * observes. One path opens a browser with OpenRouterAuth's URI and, when the redirect returns
 * through handleAuthCallback, exchanges the code for an API key; another stores a typed key
 * directly. The Codex path builds a PKCE authorization URL, opens a one-shot loopback HTTP
 * listener on port 1455, and takes the authorization code from either that listener or the app
 * deep link, exchanging it only once. Each successful path stores the provider, the key and the
 * onboarding flag in preferences before it sets isComplete.
 */
package app.privimex.ui.screen.onboarding

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.privimex.PriviMexApp
import app.privimex.auth.CodexAuthWriter
import app.privimex.auth.OpenRouterAuth
import app.privimex.ui.util.launchInTrustedBrowser
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OnboardingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the Application to be PriviMexApp; preferences, analytics and the proot
     * and process managers all come from it.
     */
    private val app = application as PriviMexApp
    private val prefs = app.preferencesManager

    /**
     * Every update replaces the whole state with a copy, so fields not named in copy keep their
     * current values; for example, a pending error survives saveManualApiKey.
     */
    private val _state = MutableStateFlow(OnboardingState())
    val state: StateFlow<OnboardingState> = _state.asStateFlow()

    fun launchAuth(context: Context) {
        launchCustomTab(context, OpenRouterAuth.buildAuthUri(context))
    }

    /**
     * Set by launchCodexAuth and consumed by handleCodexAuthCode; while it is null no exchange
     * runs, so a callback before login starts, or a second one after the first, is ignored.
     */
    private var codexCodeVerifier: String? = null
    /**
     * Expected state value; the listener answers 400 to any request whose state query parameter
     * differs from it.
     */
    private var codexState: String? = null

    fun launchCodexAuth(context: Context) {
        app.analyticsManager.logEvent("codex_login_attempt", mapOf(
            "entry_point" to "onboarding",
        ))
        // PKCE: generate code_verifier and code_challenge
        val verifierBytes = ByteArray(32)
        // 32 random bytes encode to a 43-character URL-safe string without padding, which is
        // inside the 43 to 128 character range PKCE allows for a verifier.
        SecureRandom().nextBytes(verifierBytes)
        val codeVerifier = Base64.encodeToString(verifierBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        codexCodeVerifier = codeVerifier
        // S256 challenge: the SHA-256 of the ASCII verifier, again as unpadded URL-safe Base64, so
        // the 32-byte digest also becomes 43 characters.
        val challengeBytes = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        val codeChallenge = Base64.encodeToString(challengeBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // A separate random state ties the callback to this launch.
        val stateBytes = ByteArray(32)
        SecureRandom().nextBytes(stateBytes)
        val stateValue = Base64.encodeToString(stateBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        codexState = stateValue

        // The redirect URI is percent-encoded for the query string but sent raw in the token
        // request body, where it must match exactly.
        val redirectEncoded = URLEncoder.encode(OAUTH_REDIRECT_URI, "UTF-8")

        val scopeEncoded = URLEncoder.encode("openid profile email offline_access", "UTF-8")

        // The challenge and state need no encoding because URL-safe Base64 uses only letters,
        // digits, '-' and '_'.
        val authUrl = "$OAUTH_AUTH_BASE/oauth/authorize?" +
            "response_type=code" +
            "&client_id=$OAUTH_CLIENT_ID" +
            "&redirect_uri=$redirectEncoded" +
            "&scope=$scopeEncoded" +
            "&code_challenge=$codeChallenge" +
            "&code_challenge_method=S256" +
            "&id_token_add_organizations=true" +
            "&codex_cli_simplified_flow=true" +
            "&state=$stateValue" +
            "&originator=codex_cli_rs"

        // Start TCP server on port 1455 to catch OAuth callback directly
        startCodexCallbackServer()

        // The listener coroutine starts before the browser tab so it can bind while the user signs
        // in; if no browser is found, only the error state is set and the listener keeps waiting.
        launchCustomTab(context, Uri.parse(authUrl))
    }

    /**
     * Public to read and private to write; it is kept so a new launch or onCleared can close it,
     * which makes a blocked accept throw and ends that coroutine.
     */
    var codexCallbackServer: java.net.ServerSocket? = null
        private set

    private fun startCodexCallbackServer() {
        // Closing an earlier listener frees port 1455 for the new one; otherwise the new bind
        // throws an exception that is only logged.
        try { codexCallbackServer?.close() } catch (_: Exception) {}
        viewModelScope.launch(Dispatchers.IO) {
            val pm = app.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            // A partial wake lock keeps the CPU running while the user is in the browser; because
            // it is not reference-counted, one release drops it, and its 10-minute timeout matches
            // the socket timeout.
            val wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "PriviMex::OAuthCallback")
            wl.setReferenceCounted(false)
            wl.acquire(10 * 60 * 1000L) // 10 min timeout
            try {
                // Binding throws if the port is in use; the catch below logs it and no code is
                // exchanged.
                val server = java.net.ServerSocket(1455)
                // accept throws after 10 minutes without a connection, and the catch ends the
                // wait.
                server.soTimeout = 600000 // 10 min timeout
                codexCallbackServer = server
                var code: String? = null
                // Loops until a request carries the matching state and a non-blank code; any other
                // request gets a 400 and the loop waits for the next connection.
                while (true) {
                val client = server.accept()
                val reader = client.getInputStream().bufferedReader()
                val requestLine = reader.readLine() ?: ""
                // Extract code from GET /auth/callback?code=xxx&state=yyy HTTP/1.1
                val path = requestLine.split(" ").getOrNull(1) ?: ""
                val uri = Uri.parse("http://localhost$path")
                // Read at request time, so a newer launch's state replaces the one in effect when
                // this listener started.
                val expectedState = codexState
                if (expectedState == null || uri.getQueryParameter("state") != expectedState || uri.getQueryParameter("code").isNullOrBlank()) {
                    client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                    client.close()
                    continue
                }
                code = uri.getQueryParameter("code")

                // Send the browser back into the app via deep link
                val deepLink = "privimex://auth/codex-callback?code=${URLEncoder.encode(code ?: "", "UTF-8")}"

                // A script redirects at once; after two seconds the page also shows a close-tab
                // note and a manual link in case the redirect did not open the app.
                val html = """<html><head><meta name="viewport" content="width=device-width"><style>
body{font-family:system-ui;text-align:center;padding:60px 20px;background:#111;color:#fff}
h2{margin-bottom:8px}p{color:#aaa}a{color:#4af;text-decoration:none}</style></head>
<body><h2>Login successful!</h2><p>Returning to PriviMex...</p>
<script>location.href='$deepLink'</script>
<p id="f" style="display:none;margin-top:40px">You can close this tab and return to the app.</p>
<p id="l" style="display:none"><a href="$deepLink">Tap here if not redirected</a></p>
<script>setTimeout(function(){document.getElementById('f').style.display='';document.getElementById('l').style.display=''},2000)</script>
</body></html>"""
                // No Content-Length is sent; Connection: close and closing the socket mark the end
                // of the body.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n$html".toByteArray())
                client.close()
                break
                }
                // Closed right after the first valid callback, so later requests to port 1455 are
                // refused.
                server.close()

                // Directly handle the callback
                if (code != null) {
                    // Runs on the IO thread; handleCodexAuthCode is synchronized, so this call and
                    // the deep-link path cannot both take the verifier.
                    handleCodexAuthCode(code)
                }
            } catch (e: Exception) {
                Log.d(TAG, "Callback server: ${e.message}")
            } finally {
                if (wl.isHeld) wl.release()
            }
        }
    }

    /**
     * Synchronizing on the ViewModel makes the read-and-clear of codexCodeVerifier atomic: the
     * first caller wins, and any later caller returns without changing state.
     */
    @Synchronized
    private fun handleCodexAuthCode(code: String) {
        // The callback server and the browser's deep link both bring the code; it is exchanged once.
        val verifier = codexCodeVerifier?.also { codexCodeVerifier = null } ?: return
        _state.value = _state.value.copy(isLoading = true, error = null)
        // Launched on the main dispatcher; exchangeCodexToken switches to IO itself.
        viewModelScope.launch {
            try {
                val success = exchangeCodexToken(code, verifier)
                if (!success) {
                    app.analyticsManager.logEvent("codex_login_failed", mapOf(
                        "entry_point" to "onboarding",
                        "reason" to "token_exchange_failed",
                    ))
                    _state.value = _state.value.copy(isLoading = false, error = "Token exchange failed")
                    return@launch
                }
                // Codex sign-in stores no API key; the empty key replaces any saved one, and the
                // tokens go to CodexAuthWriter instead.
                prefs.setApiProvider("openai-codex")
                prefs.setApiKey("")
                prefs.setOnboardingComplete(true)
                app.analyticsManager.logEvent("codex_login_success", mapOf(
                    "entry_point" to "onboarding",
                ))
                _state.value = _state.value.copy(isLoading = false, isComplete = true)
            } catch (e: Exception) {
                app.analyticsManager.logEvent("codex_login_failed", mapOf(
                    "entry_point" to "onboarding",
                    "reason" to (e.message?.lowercase()?.take(80) ?: "exception"),
                ))
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /**
     * Makes up to 3 attempts, 2 seconds apart; a non-2xx response or an exception anywhere in an
     * attempt leads to a retry, and false is returned only after all three fail.
     */
    private suspend fun exchangeCodexToken(code: String, codeVerifier: String): Boolean = withContext(Dispatchers.IO) {
        for (attempt in 1..3) {
            try {
                val url = java.net.URL("https://auth.openai.com/oauth/token")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                // Sent as a JSON body; redirect_uri repeats the one in the authorization URL, and
                // the verifier is the one whose hash was sent as code_challenge.
                val body = org.json.JSONObject().apply {
                    put("grant_type", "authorization_code")
                    put("client_id", OAUTH_CLIENT_ID)
                    put("code", code)
                    put("redirect_uri", OAUTH_REDIRECT_URI)
                    put("code_verifier", codeVerifier)
                }
                conn.outputStream.use { it.write(body.toString().toByteArray()) }

                if (conn.responseCode !in 200..299) {
                    conn.disconnect()
                    if (attempt < 3) { Thread.sleep(2000); continue }
                    return@withContext false
                }

                val json = org.json.JSONObject(conn.inputStream.bufferedReader().readText())
                conn.disconnect()

                // Read tokens from the response
                val accessToken = json.optString("access_token", "")
                val refreshToken = json.optString("refresh_token", "")
                val idToken = json.optString("id_token", "")
                // A missing expires_in defaults to 3600 seconds, making expiresAt now plus
                // 3,600,000 ms.
                val expiresIn = json.optLong("expires_in", 3600)
                val expiresAt = System.currentTimeMillis() + expiresIn * 1000

                // Extract account_id from JWT
                var accountId = ""
                try {
                    // The access token is read as a JWT: its middle segment is Base64url-decoded
                    // to JSON claims, and the account id comes from a nested claims object; any
                    // parse failure leaves it empty without failing the exchange.
                    val jwtPayload = accessToken.split(".").getOrNull(1) ?: ""
                    val decoded = Base64.decode(jwtPayload, Base64.URL_SAFE or Base64.NO_PADDING)
                    val claims = org.json.JSONObject(String(decoded))
                    accountId = claims.optJSONObject("https://api.openai.com/auth")?.optString("chatgpt_account_id", "") ?: ""
                } catch (_: Exception) {}

                app.prootManager.let { prootManager ->
                    CodexAuthWriter.writeAll(prootManager, accessToken, refreshToken, expiresAt, accountId, idToken)
                }

                // Restart the local web service if it is running or starting
                if (app.processManager.codexWebLocalRunning.value || app.processManager.codexWebLocalStarting.value) {
                    app.processManager.stopCodexWebLocal()
                    // Wait for stop to complete
                    var waitCount = 0
                    while (waitCount < 20) {
                        delay(500)
                        if (!app.processManager.codexWebLocalStopping.value && !app.processManager.codexWebLocalRunning.value) break
                        waitCount++
                    }
                }
                app.processManager.startCodexWebLocal()
                return@withContext true
            } catch (e: Exception) {
                Log.e(TAG, "Token exchange attempt $attempt: ${e.message}")
                // Pauses between attempts only, so no sleep follows the last failure.
                if (attempt < 3) Thread.sleep(2000)
            }
        }
        false
    }

    override fun onCleared() {
        // Closing the socket makes a blocked accept throw; the listener's finally block then
        // releases the wake lock.
        try { codexCallbackServer?.close() } catch (_: Exception) {}
    }

    /** Called from deep link callback (when OAuth redirects to privimex://auth/codex-callback?code=...) */
    fun handleCodexDeepLinkCallback(code: String) {
        handleCodexAuthCode(code)
    }

    fun handleAuthCallback(uri: Uri) {
        // URIs without a code are ignored and leave the state untouched.
        val code = OpenRouterAuth.extractCode(uri) ?: return
        _state.value = _state.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            try { // runs on Dispatchers.Main, switch for IO work
                val apiKey = withContext(Dispatchers.IO) {
                    OpenRouterAuth.exchangeCode(code)
                }
                prefs.setApiProvider("openrouter")
                prefs.setApiKey(apiKey)
                prefs.setOnboardingComplete(true)
                _state.value = _state.value.copy(isLoading = false, isComplete = true)
            } catch (e: Exception) {
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    fun saveManualApiKey(apiKey: String) {
        // Nothing is validated or exchanged: the given string, even a blank one, is stored as the
        // OpenRouter key and onboarding is marked complete.
        viewModelScope.launch {
            prefs.setApiProvider("openrouter")
            prefs.setApiKey(apiKey)
            prefs.setOnboardingComplete(true)
            _state.value = _state.value.copy(isComplete = true)
        }
    }

    /**
     * Only logs the event; it changes neither the state nor the preferences.
     */
    fun skip() {
        app.analyticsManager.logEvent("codex_login_skipped", mapOf(
            "entry_point" to "onboarding",
        ))
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    private fun launchCustomTab(context: Context, uri: Uri) {
        // On failure only an error is set, and the loading flag is left as it was.
        if (!launchInTrustedBrowser(context, uri)) {
            _state.value = _state.value.copy(
                error = "No supported browser found. Install Chrome or Firefox.",
            )
        }
    }

    companion object {
        private const val TAG = "OnboardingVM"
        private const val OAUTH_CLIENT_ID = "app_EMoamEEZ73f0CkXaXp7hrann"
        private const val OAUTH_REDIRECT_URI = "http://localhost:1455/auth/callback"
        private const val OAUTH_AUTH_BASE = "https://auth.openai.com"

        fun isCodexCallback(uri: Uri): Boolean {
            val hasCode = uri.getQueryParameter("code") != null
            return (uri.host == "localhost" && uri.port == 1455 && uri.path == "/auth/callback" && hasCode)
                || (uri.host == "auth" && uri.path == "/codex-callback" && hasCode)
        }
    }
}
