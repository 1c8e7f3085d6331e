package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the custom WebView URL as given. No format check is done here.
 */
internal class PreferencesManagerSetCustomWebViewUrlClosure(
    val url: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_CUSTOM_WEBVIEW_URL] = url
    }
}
