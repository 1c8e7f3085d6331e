package app.privimex.proot

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the OpenClaw gateway's WebSocket (protocol 3) as an operator, authenticated with the gateway token
 * from the rootfs config: one connection per call, `connect` first, then the request.
 */
class GatewayWsClient(
    private val prootManager: ProotManager,
    private val host: String = "127.0.0.1",
    private val port: Int = 18789,
) {
    /** Starts WhatsApp linking; returns the QR code (a data: URL), or null when the gateway refuses or fails. */
    suspend fun startWhatsAppLogin(): String? =
        call("web.login.start", JSONObject().put("force", false).put("timeoutMs", 30_000), 45_000L)
            ?.optString("qrDataUrl")?.ifBlank { null }

    /** Waits until the scanned QR links WhatsApp. */
    suspend fun waitWhatsAppLogin(): Boolean =
        call("web.login.wait", JSONObject().put("timeoutMs", 120_000), 130_000L)?.optBoolean("connected") == true

    /**
     * A missing file, bad JSON or a missing key gives null. A null token is then left out of the
     * auth object.
     */
    private fun gatewayToken(): String? = runCatching {
        JSONObject(File(prootManager.rootfsDir, "root/.openclaw/openclaw.json").readText())
            .getJSONObject("gateway").getJSONObject("auth").getString("token")
    }.getOrNull()

    private suspend fun call(method: String, params: JSONObject, timeoutMs: Long): JSONObject? = withContext(Dispatchers.IO) {
        val result = CompletableDeferred<JSONObject?>()
        val connect = JSONObject()
            .put("minProtocol", 3).put("maxProtocol", 3)
            .put("client", JSONObject().put("id", "gateway-client").put("version", "1").put("platform", "android").put("mode", "backend"))
            .put("role", "operator").put("scopes", JSONArray().put("operator.admin"))
            .put("auth", JSONObject().put("token", gatewayToken()))
        val listener = object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
                when {
                    // The connect frame is sent only after the server's challenge event, not on
                    // open.
                    frame.optString("event") == "connect.challenge" -> webSocket.send(request("connect", "connect", connect))
                    // Events other than the challenge are ignored. Only "res" frames advance the
                    // exchange.
                    frame.optString("type") != "res" -> Unit
                    // Any failed response, whether for connect or for the call, ends the call with
                    // null.
                    !frame.optBoolean("ok") -> result.complete(null)
                    // The request goes out only after connect succeeds. The ids "connect" and
                    // "call" tell the two replies apart.
                    frame.optString("id") == "connect" -> webSocket.send(request("call", method, params))
                    // Success without a payload yields an empty object, so callers can tell it
                    // apart from failure.
                    frame.optString("id") == "call" -> result.complete(frame.optJSONObject("payload") ?: JSONObject())
                }
            }

            // Failure or close before the reply gives null. Only the first completion counts, so
            // later callbacks change nothing.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                result.complete(null)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                result.complete(null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                result.complete(null)
            }
        }
        // Uses a fresh client per call. Its dispatcher threads are shut down in finally.
        val client = OkHttpClient()
        val socket = client.newWebSocket(Request.Builder().url("ws://$host:$port").build(), listener)
        try {
            // A timeout also returns null.
            withTimeoutOrNull(timeoutMs) { result.await() }
        } finally {
            // Closes normally (1000) whether the call succeeded, failed or timed out.
            socket.close(1000, null)
            client.dispatcher.executorService.shutdown()
        }
    }

    private fun request(id: String, method: String, params: JSONObject): String =
        JSONObject().put("type", "req").put("id", id).put("method", method).put("params", params).toString()
}
