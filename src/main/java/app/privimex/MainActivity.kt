/*
 * Shows a loading overlay with a muted, looping background video and passes it, with the app's
 * phase, status and progress flows, to AppNavigationRoot. Auth redirect URIs from the launch
 * intent or later intents are kept in Compose state for the UI, which clears them through its
 * callbacks.
 */
package app.privimex

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    lateinit var bgVideo: VideoView
    lateinit var titleText: TextView
    lateinit var subtitleText: TextView
    lateinit var loadingProgress: ProgressBar
    /**
     * Compose state, so setting it from onNewIntent recomposes with the new URI; null means
     * nothing is pending.
     */
    private val callbackUri = mutableStateOf<Uri?>(null)

    // Publishes auth redirect URIs so the UI can complete the sign-in flow.
    private fun handleCallbackIntent(intent: Intent?) {
        val data = intent?.data ?: return
        when {
            data.scheme == "privimex" && data.host == "auth" && data.path == "/callback" -> callbackUri.value = data
            data.scheme == "http" && data.host == "localhost" && data.port == 1455 && data.path == "/auth/callback" -> callbackUri.value = data
            data.scheme == "privimex" && data.host == "auth" && data.path == "/codex-callback" -> callbackUri.value = data
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#020617")
        // Runs before setContent so a launch through a redirect is already seen at first
        // composition.
        handleCallbackIntent(intent)
        val app = application as PriviMexApp
        // Inflated once without a parent and handed to the composition.
        val loadingView = layoutInflater.inflate(R.layout.loading_overlay, null)
        bgVideo = loadingView.requireViewById(R.id.bgVideo)
        titleText = loadingView.requireViewById(R.id.statusText)
        subtitleText = loadingView.requireViewById(R.id.statusPercent)
        loadingProgress = loadingView.requireViewById(R.id.progressBar)
        try {
            val uri = Uri.parse("android.resource://${packageName}/${R.raw.loading_video}")
            bgVideo.setVideoURI(uri)
            bgVideo.setOnPreparedListener {
                it.setVolume(0f, 0f)
                it.isLooping = true
            }
            // Returning false lets VideoView apply its default error handling.
            bgVideo.setOnErrorListener { _, _, _ -> false }
            bgVideo.start()
        } catch (e: Exception) {
            Log.w("MainActivity", "Could not play loading video", e)
        }
        setContent {
            val phase by app.phase.collectAsState()
            val loadingStatus by app.loadingStatus.collectAsState()
            // Shadows the loadingProgress ProgressBar field inside this lambda.
            val loadingProgress by app.loadingProgress.collectAsState()
            AppNavigationRoot(
                phase = phase,
                loadingStatus = loadingStatus,
                loadingProgress = loadingProgress,
                loadingView = loadingView,
                callbackUri = callbackUri.value,
                onCallbackConsumed = { callbackUri.value = null },
                onGoToSettings = { callbackUri.value = null },
                app = app,
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Exceptions are swallowed so teardown continues.
        try { bgVideo.stopPlayback() } catch (_: Exception) {}
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Redirects to an already running instance arrive here.
        handleCallbackIntent(intent)
    }
}
