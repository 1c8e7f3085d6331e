/*
 * Sends the pending feedback artifact by email. If an artifact exists, it is marked consumed in
 * the view model, turned into an email intent by FeedbackZipBuilder and launched. A short toast
 * appears when no app can handle the intent.
 */
package app.privimex.ui.screen.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import app.privimex.data.FeedbackArtifact
import app.privimex.data.FeedbackZipBuilder
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSendFeedbackEmailClosure(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val feedbackArtifact: State<FeedbackArtifact?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val artifact = this.feedbackArtifact.value ?: return
        // The artifact is consumed before the launch, so this happens whether or not an email app
        // is found.
        viewModel.consumeFeedbackArtifact()
        val intent = FeedbackZipBuilder.buildEmailIntent(artifact)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No email app found", Toast.LENGTH_SHORT).show()
        }
    }
}
