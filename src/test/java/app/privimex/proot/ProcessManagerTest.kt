package app.privimex.proot

import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.TestRootfs
import app.privimex.data.ChannelConfig
import app.privimex.data.GatewayState
import app.privimex.data.GatewayStatus
import java.io.File
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProcessManagerTest {
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
    private val pm get() = app.processManager

    @Before
    fun setUp() {
        TestRootfs.install(app)
    }

    @After
    fun tearDown() {
        pm.stopAll()
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; log: ${pm.logs.value}" }
            Thread.sleep(50)
        }
    }

    private fun startGateway() {
        pm.start("openrouter", "sk-or-test", "openrouter/auto", "", ChannelConfig(true, false, "123:tg", false, ""),
            false, false, 200_000, 4_096, "")
    }

    private fun writePairingStore(vararg codes: String) {
        val requests = codes.joinToString(",") {
            """{"id":"id-$it","code":"$it","createdAt":"${Instant.now()}","lastSeenAt":"${Instant.now()}","meta":{"username":"bob"}}"""
        }
        File(app.prootManager.rootfsDir, "root/.openclaw/credentials/telegram-pairing.json")
            .apply { parentFile?.mkdirs() }.writeText("""{"version":1,"requests":[$requests]}""")
        pm.refreshPairingRequests()
    }

    @Test
    fun gatewayStartsRunsWithUptimeAndStops() {
        startGateway()
        assertEquals(GatewayStatus.STARTING, pm.gatewayState.value.status)
        await("RUNNING") { pm.gatewayState.value.status == GatewayStatus.RUNNING }
        await("uptime") { pm.gatewayState.value.uptime >= 1 }
        assertTrue(pm.logs.value.any { it.contains("listening on ws://127.0.0.1:18789") })
        pm.stopAll()
        assertEquals(GatewayStatus.STOPPED, pm.gatewayState.value.status)
    }

    @Test
    fun whatsAppLoginGetsTheGatewayQrAndLinks() {
        startGateway()
        await("RUNNING") { pm.gatewayState.value.status == GatewayStatus.RUNNING }
        val client = GatewayWsClient(app.prootManager)
        assertTrue(runBlocking { client.startWhatsAppLogin() }!!.startsWith("data:image/png;base64,"))
        assertTrue(runBlocking { client.waitWhatsAppLogin() })
    }

    @Test
    fun codexWebLocalStartsServesAndStops() {
        pm.startCodexWebLocal()
        await("codex running") { pm.codexWebLocalRunning.value }
        assertTrue(URL(ProcessManager.CODEX_WEB_LOCAL_URL).readText().contains("Codex"))
        pm.stopCodexWebLocal()
        await("codex stopped") { !pm.codexWebLocalRunning.value && !pm.codexWebLocalStopping.value }
    }

    @Test
    fun approvingAPendingPairingRequestRemovesIt() {
        writePairingStore("ABCD2345")
        assertEquals(listOf("bob"), pm.pairingRequests.value.map { it.username })
        assertTrue(runBlocking { pm.approvePairing("Telegram", "abcd2345") })
        assertTrue(pm.pairingRequests.value.isEmpty())
    }

    @Test
    fun pairingRefusesBadInputAndDenyDropsTheRequest() {
        writePairingStore("ABCD2345", "WXYZ6789")
        assertFalse(runBlocking { pm.approvePairing("tele gram", "ABCD2345") })
        assertTrue(pm.logs.value.any { it.endsWith("invalid channel") })
        assertFalse(runBlocking { pm.denyPairing("telegram", "AB'; rm") })
        assertTrue(pm.logs.value.any { it.endsWith("invalid code") })
        assertFalse(runBlocking { pm.denyPairing("telegram", "NOPE2345") })
        assertTrue(runBlocking { pm.denyPairing("telegram", "WXYZ6789") })
        assertEquals(listOf("ABCD2345"), pm.pairingRequests.value.map { it.code })
    }

    @Test
    fun parseLogLineMovesStartupToRunningOrErrorWithHint() {
        fun parse(line: String): GatewayState {
            pm._gatewayState.value = GatewayState(status = GatewayStatus.STARTING)
            pm.parseLogLine(line)
            return pm._gatewayState.value
        }
        assertEquals(GatewayStatus.STARTING, parse("[telegram] starting provider").status)
        assertEquals(GatewayStatus.RUNNING, parse("[gateway] listening on ws://127.0.0.1:18789 (PID 7)").status)
        val busy = parse("Gateway failed to start: Error: listen EADDRINUSE: address already in use 127.0.0.1:18789")
        assertEquals(GatewayStatus.ERROR, busy.status)
        assertTrue(busy.errorMessage!!.contains("18789"))
        assertTrue(parse("Invalid config at /root/.openclaw/openclaw.json").errorMessage!!.contains("doctor"))
        pm._gatewayState.value = GatewayState()
    }

    @Test
    fun escapeSingleQuotedShellSurvivesTheShell() {
        val value = "it's a 'quoted' \$HOME"
        assertEquals("it'\\''s a '\\''quoted'\\'' \$HOME", pm.escapeSingleQuotedShell(value))
        val p = ProcessBuilder("sh", "-c", "printf %s '${pm.escapeSingleQuotedShell(value)}'").start()
        assertEquals(value, p.inputStream.bufferedReader().readText())
    }
}
