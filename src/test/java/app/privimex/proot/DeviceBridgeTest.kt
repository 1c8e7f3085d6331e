package app.privimex.proot

import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.TestRootfs
import java.io.File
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
class DeviceBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()

    @Test
    fun bridgeCommandsInTheRootfsAreAnswered() = runBlocking {
        TestRootfs.install(app)
        app.setupManager.refreshBridgeScripts()
        val info = app.prootManager.executeWithResult("termux-device-info", 30_000L)!!
        assertEquals(0, info.exitCode)
        assertEquals(android.os.Build.MODEL, JSONObject(info.output).getString("model"))

        val bad = app.prootManager.executeWithResult("echo '{\"start\":\"bogus\"}' | intent", 30_000L)!!
        assertEquals(1, bad.exitCode)
        assertEquals("intent: unknown intent start type: bogus", bad.output)

        // A printed value shows once; an expression's value shows too.
        assertEquals("7", app.prootManager.executeWithResult("bsh -e 'print(7)'", 30_000L)!!.output)
        assertEquals("3", app.prootManager.executeWithResult("bsh -e '1 + 2'", 30_000L)!!.output)
    }

    @Test
    fun intentRequestsAreParsedAndErrorsAnswered() {
        val bridge = app.deviceBridge.apply { stop() }
        fun ask(body: String): JSONObject {
            val id = "t${System.nanoTime()}"
            val req = File(bridge.bridgeDir, "$id.req").apply { writeText(body) }
            bridge.handleRequest(req, id)
            assertFalse(req.exists())
            return JSONObject(File(bridge.bridgeDir, "$id.resp").readText())
        }

        val sent = ask(
            """{"cmd":"intent","start":"sendBroadcast","action":"app.test.PING","flags":["0x10",32],
               "extras":[{"key":"n","type":"int","value":"5"},{"key":"ids","type":"long[]","value":[1,2]}]}""",
        )
        assertEquals(0, sent.getInt("exit_code"))
        val intent = shadowOf(app).broadcastIntents.last()
        assertEquals("app.test.PING", intent.action)
        assertEquals(0x10 or 32, intent.flags)
        assertEquals(5, intent.getIntExtra("n", 0))
        assertEquals(listOf(1L, 2L), intent.getLongArrayExtra("ids")!!.toList())

        assertEquals("component must be package/class", ask("""{"cmd":"intent","component":"nope"}""").getString("error"))
        assertEquals("unknown intent start type: bogus", ask("""{"cmd":"intent","start":"bogus"}""").getString("error"))
        assertTrue(ask("""{"cmd":"intent","extras":[{"key":"x","type":"blob"}]}""").getString("error").contains("blob"))
        assertEquals("unknown command: nope", ask("""{"cmd":"nope"}""").getString("error"))
        assertTrue(ask("not json").has("error"))
    }
}
