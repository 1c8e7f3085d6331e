package app.privimex.ui.shell

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Waits for [done], running the main looper first: Robolectric's waitUntil leaves it paused. */
fun ComposeTestRule.await(timeoutMs: Long = 15_000, done: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); done() }

/** Waits until a node showing [text] exists. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Shows [content] in a plain activity (the build merges no test manifest that would declare one). */
fun showContent(content: @Composable () -> Unit) {
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
}

/** Robolectric keeps loaded classes across tests: drop the shared view-model factory that holds the previous test's app. */
fun forgetPreviousTestApp() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
