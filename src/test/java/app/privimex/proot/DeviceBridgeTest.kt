package app.privimex.proot

import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.TestRootfs
import java.io.File
import kotlin.concurrent.thread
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

    private fun ask(body: String): JSONObject {
        val bridge = app.deviceBridge.apply { stop() }
        val id = "t${System.nanoTime()}"
        val req = File(bridge.bridgeDir, "$id.req").apply { writeText(body) }
        bridge.handleRequest(req, id)
        assertFalse(req.exists())
        return JSONObject(File(bridge.bridgeDir, "$id.resp").readText())
    }

    @Test
    fun amStartKeepsDataWithTypeAndReadsShortComponentsAndHexFlags() {
        val started = ask(
            """{"cmd":"am","args":["start","-a","android.intent.action.VIEW","-d","file:///sdcard/x.pdf","-t","application/pdf",
               "-n","com.example/.Viewer","-f","0x8000"]}""",
        )
        assertEquals(0, started.getInt("exit_code"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("file:///sdcard/x.pdf", intent.dataString)
        assertEquals("application/pdf", intent.type)
        assertEquals("com.example.Viewer", intent.component!!.className)
        assertEquals(0x8000, intent.flags and 0x8000)
    }

    @Test
    fun concurrentBshRequestsKeepTheirOwnOutput() {
        var slow = JSONObject()
        val first = thread { slow = ask("""{"cmd":"bsh","eval":"Thread.sleep(500); print(\"A\");"}""") }
        Thread.sleep(100)
        assertEquals("B", ask("""{"cmd":"bsh","eval":"print(\"B\");"}""").getString("output"))
        first.join()
        assertEquals("A", slow.getString("output"))
    }

    @Test
    fun intentRequestsAreParsedAndErrorsAnswered() {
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
