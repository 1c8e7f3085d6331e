/*
 * Renders the content of a feedback button's row: a small spinner while isFeedbackGenerating holds
 * true, otherwise the word Feedback.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsScreenFeedbackButtonLabelClosure(
    private val isFeedbackGenerating: State<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (isFeedbackGenerating.value) {
            // The fixed 16 dp size with a 2 dp stroke keeps the spinner a small square in place of
            // the text.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            // The label is a literal rather than a string resource, so it stays the same in every
            // app language.
            Text("Feedback")
        }
    }
}
