package app.privimex.ui.shell

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onAllNodesWithText

/** Waits until a node showing [text] exists. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Shows [content] in a plain activity (the build merges no test manifest that would declare one). */
fun showContent(content: @Composable () -> Unit) {
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
}
