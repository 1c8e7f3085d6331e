/*
 * Downloads OpenRouter's model list and maps each JSON entry to an OpenRouterModel, filling in
 * defaults for missing fields. The network call blocks and the connection is closed before parsing
 * begins. Any HTTP status outside 2xx, a missing data array or an entry without an id makes the
 * whole call throw.
 */
package app.privimex.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** A model the user can pick; [isFree] puts it in the model dialog's free section. */
data class OpenRouterModel(
    val id: String,
    val name: String = id,
    val contextLength: Int = 200000,
    val maxOutputTokens: Int = 4096,
    val supportsReasoning: Boolean = false,
    val supportsImages: Boolean = false,
    val isFree: Boolean = false,
)

/** Fetches OpenRouter's model list (blocking); throws on a network, HTTP or parse failure. */
fun fetchOpenRouterModels(baseUrl: String = "https://openrouter.ai/api/v1"): List<OpenRouterModel> {
    val connection = URL("${baseUrl.trimEnd('/')}/models").openConnection() as HttpURLConnection
    val body = try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("Accept", "application/json")
        // A non-2xx response throws before the body is read; the finally block disconnects in
        // every case.
        if (connection.responseCode !in 200..299) {
            throw IOException("OpenRouter models request failed: HTTP ${connection.responseCode}")
        }
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
    /**
     * Missing data or a missing id throws JSONException and aborts the whole list.
     */
    val data = JSONObject(body).getJSONArray("data")
    return (0 until data.length()).map { i ->
        val m = data.getJSONObject(i)
        val id = m.getString("id")
        val pricing = m.optJSONObject("pricing")
        // A model is free when its id ends in ":free" or both prices parse to zero, such as "0"
        // and "0". Missing pricing or an unparsable price string gives null, which is not free.
        val free = id.endsWith(":free") || (pricing != null &&
            pricing.optString("prompt").toDoubleOrNull() == 0.0 &&
            pricing.optString("completion").toDoubleOrNull() == 0.0)
        val params = m.optJSONArray("supported_parameters")
        val modalities = m.optJSONObject("architecture")?.optJSONArray("input_modalities")
        OpenRouterModel(
            id = id,
            name = m.optString("name").ifBlank { id },
            contextLength = m.optInt("context_length", 200000),
            maxOutputTokens = m.optJSONObject("top_provider")?.optInt("max_completion_tokens", 4096)
                ?.takeIf { it > 0 } ?: 4096,
            supportsReasoning = params != null && (0 until params.length()).any { params.optString(it) == "reasoning" },
            supportsImages = modalities != null && (0 until modalities.length()).any { modalities.optString(it) == "image" },
            isFree = free,
        )
    }
}
