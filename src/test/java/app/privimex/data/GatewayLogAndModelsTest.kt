package app.privimex.data

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayLogAndModelsTest {

    @Test
    fun sanitizeDropsKeysAndTokensButKeepsTheRest() {
        // Each secret appears in a different form: a key mid-sentence, a bot token inside a URL
        // path, a bearer token and an apiKey= value.
        val secrets = listOf(
            "sk-or-v1-0123456789abcdef0123",
            "123456789:AAHdqTcvCH1vGWJxfSeofSAs0K5PALDsaw",
            "eyJhbGciOiJIUzI1NiJ9.payload.sig",
            "hunter2secret",
        )
        val lines = listOf(
            "[gateway] using key ${secrets[0]} for openrouter",
            "GET https://api.telegram.org/bot${secrets[1]}/getMe",
            "Authorization: Bearer ${secrets[2]}",
            "config apiKey=${secrets[3]} model=x",
        )
        val out = lines.map(::sanitizeGatewayLogLine)
        // No secret may survive in any output line.
        for (line in out) secrets.forEach { assertFalse(line, line.contains(it)) }
        // Text on both sides of a redacted key must stay intact.
        assertTrue(out[0].startsWith("[gateway] using key ") && out[0].endsWith(" for openrouter"))
        assertTrue(out[3].endsWith(" model=x"))
        // A line without secrets, including a loopback URL with a port, must pass through
        // unchanged.
        assertEquals("[gateway] listening on ws://127.0.0.1:18789", sanitizeGatewayLogLine("[gateway] listening on ws://127.0.0.1:18789"))

        // Blank and whitespace-only lines are dropped.
        assertEquals(listOf("a"), BugReportBundleBuilder.sanitizeGatewayLogLines(listOf("a", "  ", "")))
        // Null or blank becomes null; anything else is trimmed.
        assertNull("  ".normalizeError())
        assertNull((null as String?).normalizeError())
        assertEquals("boom", " boom\n".normalizeError())
    }

    @Test
    fun bugReportDropsSecretsFromSessionErrorsAndKeepsTheNewestLines() {
        val key = "sk-or-v1-0123456789abcdef0123"
        val session = listOf(SessionLogEntry("t", "assistant", errorMessage = "401 for key $key"))
        val bundle = BugReportBundleBuilder.build(
            session, (1..500).map { "line $it" }, BugReportMetadata("p", "v", 1, 35, "m", "x", "en"),
        )
        assertFalse(bundle.sessionErrorEntries.single().errorMessage!!.contains(key))
        assertEquals("line 500", bundle.gatewayLogLines.last())
    }

    @Test
    fun fetchOpenRouterModelsMapsEntriesAndThrowsOnHttpError() {
        val json = """{"data":[
            {"id":"meta/llama:free","name":"Llama","context_length":8192,"pricing":{"prompt":"0","completion":"0"}},
            {"id":"openai/gpt-x","name":"GPT X","context_length":128000,"top_provider":{"max_completion_tokens":16384},
             "architecture":{"input_modalities":["text","image"]},"supported_parameters":["tools","reasoning"],
             "pricing":{"prompt":"0.000002","completion":"0.00001"}}]}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ok/models") { ex ->
            val body = json.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // A length of -1 sends no body, so the client sees a bare 503.
        server.createContext("/down/models") { ex -> ex.sendResponseHeaders(503, -1); ex.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val models = fetchOpenRouterModels("$base/ok")
            // Zero prompt and completion prices mark a model free; without top_provider the max
            // tokens come out as 4096; the reasoning parameter and image input set their flags.
            assertEquals(
                listOf(
                    OpenRouterModel("meta/llama:free", "Llama", 8192, 4096, isFree = true),
                    OpenRouterModel("openai/gpt-x", "GPT X", 128000, 16384, supportsReasoning = true, supportsImages = true),
                ),
                models,
            )
            // A non-2xx status must surface as IOException rather than an empty list.
            assertThrows(IOException::class.java) { fetchOpenRouterModels("$base/down") }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
