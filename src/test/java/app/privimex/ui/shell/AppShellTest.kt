/*
 * Drives MainActivity under Robolectric and checks what the app shell shows. The routing test
 * keeps one activity open and changes stored preferences under it. It waits for the setup start
 * button, sets the setup flag, waits for the welcome button, sets the onboarding flag, and then
 * expects the stopped dashboard status, so the shell must react to the preference flows while
 * running. The overlay test replaces the activity's content with AppNavigationRoot in the updating
 * state and then reads the loading overlay view it handed in.
 */
package app.privimex.ui.shell

import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.privimex.AppNavigationRoot
import app.privimex.MainActivity
import app.privimex.PriviMexApp
import app.privimex.R
import app.privimex.StartupBundleUpdateStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The cast needs the Robolectric test application to be PriviMexApp, since the tests reach its
     * preferencesManager.
     */
    private val app = ApplicationProvider.getApplicationContext<PriviMexApp>()

    /**
     * JUnit builds a new instance for each test method, so this clears the shared view-model
     * factory before every test in the class.
     */
    init {
        forgetPreviousTestApp()
    }

    @Test
    fun launchRoutesFromSetupToOnboardingToDashboard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.awaitText(app.getString(R.string.setup_btn_start))
            // The write blocks until it is stored, and the next awaitText then polls until the
            // shell has moved to the welcome screen.
            runBlocking { app.preferencesManager.setSetupComplete(true) }
            rule.awaitText(app.getString(R.string.welcome_connect_button))
            runBlocking { app.preferencesManager.setOnboardingComplete(true) }
            rule.awaitText(app.getString(R.string.dashboard_status_stopped), substring = true)
        }
    }

    @Test
    fun loadingViewShowsTheBundleUpdateStatus() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var overlay: android.view.View
            scenario.onActivity { activity ->
                overlay = LayoutInflater.from(activity).inflate(R.layout.loading_overlay, null)
                activity.setContent {
                    // The 0.42f fraction is expected to show as "42%" and as progress 42 on the
                    // bar, and "Extracting" as the status text.
                    AppNavigationRoot(StartupBundleUpdateStatus.UPDATING, "Extracting", 0.42f, overlay, null, {}, {}, app)
                }
            }
            // Lets composition and its side effects run before the overlay's views are read.
            rule.waitForIdle()
            assertEquals("Extracting", overlay.findViewById<TextView>(R.id.statusText)!!.text.toString())
            assertEquals("42%", overlay.findViewById<TextView>(R.id.statusPercent)!!.text.toString())
            assertEquals(42, overlay.findViewById<ProgressBar>(R.id.progressBar)!!.progress)
            // Expects AppNavigationRoot to have put the passed overlay view into the window during
            // the update.
            assertEquals(true, overlay.isAttachedToWindow)
        }
    }
}
