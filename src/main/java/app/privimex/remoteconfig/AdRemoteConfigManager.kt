/*
 * Turns Firebase Remote Config values into an AdCountryConfig snapshot and logs each fetch
 * outcome. initAndFetch should run first: it registers in-app defaults and a one-hour minimum
 * fetch interval, then fetches and activates. The other public getters only read whatever values
 * are currently active, so they make no network call.
 */
package app.privimex.remoteconfig

import app.privimex.analytics.AnalyticsManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.Locale
import kotlinx.coroutines.tasks.await

class AdRemoteConfigManager(private val analytics: AnalyticsManager) {

  private val remoteConfig = FirebaseRemoteConfig.getInstance()

  /**
   * Builds a new snapshot on each call from active values, so results change only after an
   * activation.
   */
  fun getCurrentConfig(): AdCountryConfig {
    return AdCountryConfig(
        filterEnabled = remoteConfig.getBoolean(KEY_FILTER_ENABLED),
        showToAnyone = remoteConfig.getBoolean(KEY_SHOW_TO_ANYONE),
        allowlist = parseAllowlist(remoteConfig.getString(KEY_ALLOWLIST)),
        useLegacyInterstitialFlow =
            remoteConfig.getBoolean(KEY_USE_LEGACY_INTERSTITIAL_FLOW),
        rewardCalendarEnabled = remoteConfig.getBoolean(KEY_REWARD_CALENDAR_ENABLED),
    )
  }

  /**
   * Whitespace-only values come back as an empty string.
   */
  fun getCodexExtraArgs(): String = remoteConfig.getString(KEY_CODEX_EXTRA_ARGS).trim()

  suspend fun initAndFetch(): AdCountryConfig {
    // Defaults cover any key with no activated remote value, e.g. the allowlist falls back to US,
    // CA, HK.
    remoteConfig
        .setDefaultsAsync(
            mapOf(
                KEY_FILTER_ENABLED to false,
                KEY_SHOW_TO_ANYONE to false,
                KEY_ALLOWLIST to "US,CA,HK",
                KEY_USE_LEGACY_INTERSTITIAL_FLOW to false,
                KEY_REWARD_CALENDAR_ENABLED to true,
                KEY_CODEX_EXTRA_ARGS to "",
            )
        )
        .await()

    // Within an hour of a successful fetch, fetchAndActivate serves cached values instead of
    // contacting the server.
    remoteConfig
        .setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) // 1-hour cache
                .build()
        )
        .await()

    try {
      // activated is false when nothing newer was activated; the config is read and logged either
      // way.
      val activated = remoteConfig.fetchAndActivate().await()
      val config = getCurrentConfig()

      analytics.logEvent(
          "ad_rc_fetch_success",
          mapOf(
              "activated" to activated,
              "filter_enabled" to config.filterEnabled,
              "show_to_anyone" to config.showToAnyone,
              "allowlist_size" to config.allowlist.size,
              "use_legacy_interstitial_flow" to config.useLegacyInterstitialFlow,
              "reward_calendar_enabled" to config.rewardCalendarEnabled,
          ),
      )
      return config
    } catch (e: Exception) {
      // On any exception the error is logged and recorded, and the caller still gets a config from
      // defaults or earlier activated values.
      analytics.logEvent(
          "ad_rc_fetch_failed",
          mapOf("reason" to (e.message ?: "unknown")),
      )
      analytics.recordNonFatal("ad_rc_fetch_failed", e)
      return getCurrentConfig()
    }
  }

  /**
   * Splits on commas, semicolons, newlines and spaces, then uppercases and keeps only two-letter
   * tokens, dropping empties and duplicates: " us; ca,,GBR" gives {US, CA}.
   */
  private fun parseAllowlist(raw: String): Set<String> {
    if (raw.isBlank()) return emptySet()

    return raw
        .split(',', ';', '\n', ' ')
        .asSequence()
        .map { it.trim().uppercase(Locale.ROOT) }
        .filter { it.length == 2 }
        .toSet()
  }

  /**
   * Key names shared by the defaults map and every read.
   */
  companion object {
    private const val KEY_FILTER_ENABLED = "ad_country_filter_enabled"
    private const val KEY_SHOW_TO_ANYONE = "ad_show_to_anyone"
    private const val KEY_ALLOWLIST = "ad_country_allowlist"
    private const val KEY_USE_LEGACY_INTERSTITIAL_FLOW = "ad_use_legacy_interstitial_flow"
    private const val KEY_REWARD_CALENDAR_ENABLED = "reward_calendar_enabled"
    private const val KEY_CODEX_EXTRA_ARGS = "codex_extra_args"
  }
}
