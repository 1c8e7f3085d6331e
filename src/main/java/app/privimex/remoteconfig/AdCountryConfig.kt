/*
 * Holds one snapshot of the ad and reward-calendar flags.
 */
package app.privimex.remoteconfig

data class AdCountryConfig(
    val filterEnabled: Boolean,
    val showToAnyone: Boolean,
    val allowlist: Set<String>,
    val useLegacyInterstitialFlow: Boolean,
    val rewardCalendarEnabled: Boolean = true,
)
