/*
 * Checks the logs and terminal screens against a real rootfs that TestRootfs installs into the
 * app. The logs test plants a session file with one failed assistant message and expects its error
 * and its "role · model · stopReason" header. It then starts the gateway and waits for its
 * listening line. The terminal tests read the whole output from the semantics text of the node
 * that contains a known first line. The Codex test goes through the navigation graph: it waits for
 * codexNeedsAuth, taps sign-in, answers the login prompt, and checks the key written to auth.json.
 */
package app.privimex.ui.shell

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.TestRootfs
import app.privimex.data.ChannelConfig
import app.privimex.ui.navigation.PriviMexNavGraph
import app.privimex.ui.screen.logs.LogsScreen
import app.privimex.ui.screen.terminal.TerminalScreen
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LogsAndTerminalTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()

    @Test
    fun logsScreenShowsSessionErrorsAndFollowsGatewayLines() {
        TestRootfs.install(app)
        // One JSONL line with stopReason "error" and errorMessage "quota exceeded" is enough for
        // the screen to show an error entry.
        File(app.prootManager.rootfsDir, "root/.openclaw/agents/main/sessions/s1.jsonl").apply { parentFile?.mkdirs() }
            .writeText("""{"type":"message","timestamp":"t1","message":{"role":"assistant","model":"m1","stopReason":"error","errorMessage":"quota exceeded"}}""")
        showContent { LogsScreen(onBack = {}) }
        rule.awaitText("quota exceeded")
        rule.awaitText("assistant · m1 · error", substring = true)

        val pm = app.processManager
        try {
            // Starts with placeholder credentials. Only the gateway's log line is checked, so no
            // provider call has to succeed.
            pm.start("openrouter", "sk-or-test", "openrouter/auto", "", ChannelConfig(false, false, "", false, ""),
                false, false, 200_000, 4_096, "")
            // Gateway startup inside the rootfs can take long, so this waits 30 s instead of the
            // default 15 s.
            rule.awaitText("listening on ws://", substring = true, timeoutMs = 30_000)
        } finally {
            // Stops the processes even when the wait times out, so none stay running into the next
            // test.
            pm.stopAll()
        }
    }

    @Test
    fun terminalRunsTheInitialCommandAndTypedLines() {
        TestRootfs.install(app)
        showContent { TerminalScreen(sessionKey = "shell", initialCommand = "echo hello", onBack = {}) }
        // Output is expected to echo the command after a "$ " prompt, followed by the command's
        // own output.
        rule.await { output().contains("$ echo hello\nhello\n") }

        // The shell must evaluate the arithmetic, so "42" proves that the line really ran and was
        // not just echoed.
        rule.onNode(hasSetTextAction()).performTextInput("echo $((40 + 2))")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.await { output().contains("\n42\n") }
    }

    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun codexSignInOpensTheTerminalWithCodexLoginThatSavesTheKey() {
        // This class has no init hook, so only this test clears the factory, before the navigation
        // graph creates view models.
        forgetPreviousTestApp()
        TestRootfs.install(app)
        // Removing any earlier auth.json makes Codex report that it needs sign-in.
        val auth = File(app.prootManager.rootfsDir, "root/.codex/auth.json").apply { delete() }
        showContent { PriviMexNavGraph(rememberNavController(), setupCompleted = true, onboardingCompleted = true) }
        app.processManager.startCodexWebLocal()
        rule.await(30_000) { app.processManager.codexNeedsAuth.value }
        rule.onNodeWithText(app.getString(R.string.codex_sign_in)).performScrollTo().performClick()
        // The output is located by "$ codex login" because this terminal does not start with "$
        // echo hello".
        rule.await { output("$ codex login").contains("$ codex login\nPaste your OpenAI API key: ") }
        rule.onNode(hasSetTextAction()).performTextInput("sk-typed")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.await { auth.exists() && auth.readText().contains("\"OPENAI_API_KEY\": \"sk-typed\"") }
    }

    /**
     * Takes the first node whose text contains [first] and joins its Text entries. It returns ""
     * when no node matches yet, so the await callers simply poll again.
     */
    private fun output(first: String = "$ echo hello"): String = rule.onAllNodes(hasText(first, substring = true)).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString("").orEmpty()
}
