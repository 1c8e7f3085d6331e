/*
 * Runs OpenRouter's PKCE sign-in in two steps that share one in-memory verifier. buildAuthUri
 * makes a random verifier, keeps it, and puts its SHA-256 challenge in the sign-in URL. When the
 * browser returns, extractCode takes the code from the callback URI and exchangeCode posts it with
 * the kept verifier to get an API key. The two steps must run in that order in the same process,
 * since the verifier lives only in this object.
 */
package app.privimex.auth

import android.content.Context
import android.net.Uri
import android.util.Base64
import app.privimex.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/** OpenRouter's OAuth PKCE sign-in: the authorisation URL, the callback's code, and the code-for-key exchange. */
object OpenRouterAuth {
    private const val AUTH_URL = "https://openrouter.ai/auth"

    /** Base URL of OpenRouter's API used by [exchangeCode] when no other is given. */
    @Volatile
    var apiBaseUrl = "https://openrouter.ai/api/v1"

    /**
     * Holds the latest verifier only; calling buildAuthUri again replaces it, so only the newest
     * sign-in can be exchanged with its verifier.
     */
    @Volatile
    private var codeVerifier: String? = null

    fun buildAuthUri(context: Context): Uri {
        // 32 random bytes encode to a 43-character base64url string without padding.
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = base64Url(bytes)
        codeVerifier = verifier
        // The S256 challenge is the base64url SHA-256 digest of the verifier's ASCII bytes.
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        return Uri.parse(AUTH_URL).buildUpon()
            .appendQueryParameter("callback_url", BuildConfig.OPENROUTER_CALLBACK_URL)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    /**
     * A missing or blank code parameter yields null.
     */
    fun extractCode(uri: Uri): String? = uri.getQueryParameter("code")?.takeIf { it.isNotBlank() }

    /** Exchanges the callback's [code] for an API key (blocking; call off the main thread). */
    fun exchangeCode(code: String, baseUrl: String = apiBaseUrl): String {
        val body = JSONObject().put("code", code)
        // The verifier fields are sent only if buildAuthUri ran in this process and no exchange
        // has succeeded since.
        codeVerifier?.let { body.put("code_verifier", it).put("code_challenge_method", "S256") }
        val conn = URL("${baseUrl.trimEnd('/')}/auth/keys").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // On a non-2xx status the error body, if any, is added to the exception text.
            if (conn.responseCode !in 200..299) {
                val detail = conn.errorStream?.bufferedReader()?.readText().orEmpty()
                throw IOException("OpenRouter key exchange failed (HTTP ${conn.responseCode}) $detail".trim())
            }
            val key = JSONObject(conn.inputStream.bufferedReader().readText()).optString("key")
            if (key.isBlank()) throw IOException("OpenRouter returned no key")
            // Cleared only after a key is returned, so a failed exchange can be retried with the
            // same verifier.
            codeVerifier = null
            return key
        } finally {
            conn.disconnect()
        }
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
