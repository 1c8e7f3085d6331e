package app.privimex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the real PriviMexApp and MainActivity under Robolectric, the host here,
 * with the stand-in proot and a local rootfs release in place, prints the screen it reaches and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Runs during construction, before the rule launches MainActivity, so proot and the release
     * URL are in place before the first screen.
     */
    init {
        TestRootfs.installProot(ApplicationProvider.getApplicationContext())
        // No download leaves this machine: setup and recovery fetch the stand-in rootfs from a local server.
        TestRootfs.serveRelease(ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets startup and composition settle so the printed tree is the screen actually reached.
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the target directory has to exist
            // already.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/start.png")
    }
}
