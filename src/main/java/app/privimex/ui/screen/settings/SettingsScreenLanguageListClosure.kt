/*
 * Renders the app language picker as a scrollable column of radio rows, one per language tag,
 * marking the row whose tag equals appLanguageTag. Choosing a row or its radio button stores the
 * tag through the view model and closes the dialog by clearing showLanguageDialog. It then
 * recreates the hosting Activity so the new locale is applied. Saving comes before recreate, so
 * the rebuilt screen reads the new setting.
 */
package app.privimex.ui.screen.settings

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.privimex.R

internal class SettingsScreenLanguageListClosure(
    private val viewModel: SettingsViewModel,
    private val context: Context,
    private val showLanguageDialog: MutableState<Boolean>,
    private val appLanguageTag: State<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Vertical scrolling keeps all seventeen rows reachable on short screens.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            // Language tag paired with the name shown for it; the empty tag follows the system language.
            val languages = listOf(
                Pair("", stringResource(R.string.settings_language_system_default)),
                Pair("en", "English"),
                Pair("zh-HK", "繁體中文 (HK)"),
                Pair("zh-CN", "简体中文"),
                Pair("ko", "한국어"),
                Pair("ja", "日本語"),
                Pair("es", "Español"),
                Pair("de", "Deutsch"),
                Pair("fr", "Français"),
                Pair("it", "Italiano"),
                Pair("pt-BR", "Português"),
                Pair("ru", "Русский"),
                Pair("tr", "Türkçe"),
                Pair("hi", "हिन्दी"),
                Pair("th", "ไทย"),
                Pair("vi", "Tiếng Việt"),
                Pair("in", "Bahasa Indonesia")
            )
            // Selection compares tags as exact strings, so an appLanguageTag of "zh-HK" selects
            // only that row and never the "zh-CN" row.
            for ((tag, label) in languages) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            viewModel.setAppLanguage(tag)
                            // If context is not an Activity, the safe cast yields null and nothing
                            // is recreated, though the tag is still saved and the dialog closed.
                            showLanguageDialog.value = false
                            (context as? Activity)?.recreate()
                        }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The radio button repeats the row's click action, so tapping either one runs
                    // the same three steps.
                    RadioButton(
                        selected = appLanguageTag.value == tag,
                        onClick = {
                            viewModel.setAppLanguage(tag)
                            showLanguageDialog.value = false
                            (context as? Activity)?.recreate()
                        }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Apart from the system-default entry, labels are fixed native names rather
                    // than resources, so each reads the same in every locale.
                    Text(label)
                }
            }
        }
    }
}
