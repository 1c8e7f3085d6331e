package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

internal class PreferencesManagerSetAutoStartCodexOnBootClosure(
    val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Sets only the Codex flag; the general and OpenClaw auto-start keys are separate.
        preferences[PreferencesManager.KEY_AUTO_START_CODEX_ON_BOOT] = enabled
    }
}
