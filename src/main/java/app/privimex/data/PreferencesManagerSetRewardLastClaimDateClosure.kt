package app.privimex.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the claim date string as given. Its format isn't checked here.
 */
internal class PreferencesManagerSetRewardLastClaimDateClosure(
    private val dateIso: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[PreferencesManager.KEY_REWARD_LAST_CLAIM_DATE] = dateIso
    }
}
