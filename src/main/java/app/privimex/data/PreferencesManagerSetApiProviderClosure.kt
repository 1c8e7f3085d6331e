package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetApiProviderClosure(
    val normalizedProvider: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Stored exactly as given; setApiProvider trims and lowercases it first.
        preferences[PreferencesManager.KEY_API_PROVIDER] = normalizedProvider
    }
}
