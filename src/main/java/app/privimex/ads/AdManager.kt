/*
 * Decides whether ads may run on this device from an emulator check, a debug flag and a remote
 * country config, then loads, caches and shows one interstitial and one rewarded ad through the
 * Google Mobile Ads SDK. init checks isAdCountry, initializes the SDK and starts both loads; each
 * load callback stores its ad and raises a readiness flow, and each dismissal or show failure
 * clears the ad, lowers the flow, runs the caller's callback and starts the next load.
 * Interstitials pass a daily cap, kept both in memory and in preferences, and wait up to 1500 ms
 * on adScope when no ad is cached. Load, show and revenue events go to analytics when the
 * application provides it.
 */
package app.privimex.ads

import android.app.Activity
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import app.privimex.PriviMexApp
import app.privimex.analytics.AnalyticsManager
import app.privimex.data.PreferencesManager
import app.privimex.remoteconfig.AdCountryConfig
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Manages interstitial and rewarded ad lifecycle.
 */
class AdManager(private val context: Context) {

    companion object {
        private const val TAG = "AdManager"
        /**
         * Codes are matched against the uppercased result of resolveCountryCode. Outside
         * isAdCountry they only feed the is_us_ca_hk analytics field.
         */
        val AD_COUNTRIES = setOf("US", "CA", "HK")
        private const val INTERSTITIAL_AD_UNIT_ID = "<INTERSTITIAL_AD_UNIT_ID>"
        private const val REWARDED_AD_UNIT_ID = "<REWARDED_AD_UNIT_ID>"
    }

    /**
     * Holds at most one loaded interstitial. A new successful load overwrites it, and dismissal or
     * a show failure sets it back to null.
     */
    private var interstitialAd: InterstitialAd? = null
    internal var rewardedAd: RewardedAd? = null
    private val defaultCountryConfig = AdCountryConfig(false, false, AD_COUNTRIES, false)
    /**
     * Starts as defaultCountryConfig until updateCountryConfig replaces it. It is volatile because
     * it is read from coroutines and SDK callbacks.
     */
    @Volatile
    private var adCountryConfig: AdCountryConfig = defaultCountryConfig
    /**
     * Holds the last logged detection signature, so logCountryDetectionOnce can skip repeats.
     */
    private val lastCountryDetectionSignature = AtomicReference<String?>(null)

    /**
     * When true, isAdCountry returns true for any real device, but the emulator check still runs
     * first.
     */
    @Volatile
    var fakeUsUser: Boolean = false
    /**
     * Set only by markAdShownToday. It lets wasAdShownToday answer without reading preferences.
     */
    @Volatile
    private var interstitialShownToday: Boolean = false

    /**
     * Becomes true when an interstitial finishes loading and false when it fails to load, is
     * dismissed or fails to show.
     */
    private val _adReady = MutableStateFlow(false)
    val adReady: StateFlow<Boolean> = _adReady

    private val _rewardedAdReady = MutableStateFlow(false)
    val rewardedAdReady: StateFlow<Boolean> = _rewardedAdReady

    private val analytics: AnalyticsManager? by lazy {
        (context.applicationContext as? PriviMexApp)?.analyticsManager
    }

    private val prefs: PreferencesManager by lazy {
        (context.applicationContext as PriviMexApp).preferencesManager
    }

    /**
     * Eligibility follows a fixed order: an emulator is always refused, then fakeUsUser allows,
     * then the config decides. For example, with filtering on, showToAnyone off and an allowlist
     * of {"US"}, a device detected as "FR" gets false.
     */
    fun isAdCountry(): Boolean {
        if (isRunningOnEmulator()) return false
        if (fakeUsUser) return true
        // Reads the volatile field once, so every branch and the log below see the same config
        // even if updateCountryConfig runs at the same time.
        val cfg = adCountryConfig
        val detectedCountry = resolveCountryCode()
        val inDefaultPriorityCountries = detectedCountry in AD_COUNTRIES
        val eligible = when {
            cfg.showToAnyone -> true
            !cfg.filterEnabled -> true
            else -> detectedCountry in cfg.allowlist
        }
        logCountryDetectionOnce(detectedCountry, inDefaultPriorityCountries, eligible, cfg)
        return eligible
    }

    /** True if running on an emulator (goldfish, ranchu, generic, etc.) — ads are never shown on emulators. */
    private fun isRunningOnEmulator(): Boolean {
        // Values are lowercased with Locale.US, so the substring checks give the same result under
        // any default locale.
        val fp = Build.FINGERPRINT.lowercase(Locale.US)
        val model = Build.MODEL.lowercase(Locale.US)
        val product = Build.PRODUCT.lowercase(Locale.US)
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
        val hardware = Build.HARDWARE.lowercase(Locale.US)
        val brand = Build.BRAND.lowercase(Locale.US)
        val device = Build.DEVICE.lowercase(Locale.US)
        // A single matching hint is enough. Build.HOST is compared exactly, without lowercasing.
        return fp.startsWith("generic") ||
            fp.contains("emulator") ||
            fp.contains("test-keys") ||
            model.contains("emulator") ||
            model.contains("android sdk built for") ||
            manufacturer.contains("genymotion") ||
            product.contains("sdk") ||
            product.contains("emulator") ||
            product.contains("simulator") ||
            hardware.contains("goldfish") ||
            hardware.contains("ranchu") ||
            brand.startsWith("generic") ||
            device.startsWith("generic") ||
            Build.HOST == "BuildHost"
    }

    /** Returns the country code we use for ad eligibility — "US (fake)" for fake user, else actual from SIM, network or locale. */
    fun getDetectedCountryCode(): String = if (fakeUsUser) "US (fake)" else resolveCountryCode()

    fun getRewardCalendarEnabled(): Boolean = adCountryConfig.rewardCalendarEnabled

    /**
     * The new config is used from the next isAdCountry call. Ads already loaded stay cached, and
     * no load is started here.
     */
    fun updateCountryConfig(config: AdCountryConfig) {
        adCountryConfig = config
        analytics?.logEvent(
            "ad_country_config_updated",
            mapOf(
                "filter_enabled" to config.filterEnabled,
                "show_to_anyone" to config.showToAnyone,
                "allowlist_size" to config.allowlist.size,
                "use_legacy_interstitial_flow" to config.useLegacyInterstitialFlow
            )
        )
    }

    fun init() {
        // If the device is not eligible, the SDK is not initialized and nothing is loaded.
        if (!isAdCountry()) return
        MobileAds.initialize(context) {}
        preloadAd()
        preloadRewardedAd()
    }

    fun preloadAd() {
        if (!isAdCountry()) return
        // Each call starts a new request, even when an ad is already cached.
        analytics?.logEvent("ad_request", mapOf("ad_type" to "interstitial"))
        InterstitialAd.load(
            context,
            INTERSTITIAL_AD_UNIT_ID,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The paid listener is attached before the ad is stored, so revenue from any
                    // show of this ad reaches trackAdRevenue.
                    ad.attachPaidListener { value ->
                        trackAdRevenue("interstitial", value)
                    }
                    interstitialAd = ad
                    _adReady.value = true
                    Log.d(TAG, "Interstitial ad loaded")
                    analytics?.logEvent("ad_loaded", mapOf("ad_type" to "interstitial"))
                }
                override fun onAdFailedToLoad(err: LoadAdError) {
                    interstitialAd = null
                    _adReady.value = false
                    Log.w(TAG, "Ad load failed: ${err.message}")
                    analytics?.logEvent(
                        "ad_load_failed",
                        mapOf(
                            "ad_type" to "interstitial",
                            "error_code" to err.code,
                            "reason" to err.message
                        )
                    )
                    // The load failure is also recorded as a non-fatal error, with the code passed
                    // as a string.
                    analytics?.recordNonFatal(
                        "ad_load_failed_interstitial",
                        IllegalStateException("Interstitial load failed: ${err.code} ${err.message}"),
                        mapOf("ad_type" to "interstitial", "error_code" to err.code.toString())
                    )
                }
            }
        )
    }

    /**
     * Mirrors preloadAd for the rewarded unit, using its own field, flow and analytics labels.
     */
    fun preloadRewardedAd() {
        if (!isAdCountry()) return
        analytics?.logEvent("ad_request", mapOf("ad_type" to "rewarded"))
        RewardedAd.load(
            context,
            REWARDED_AD_UNIT_ID,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    ad.attachPaidListener { value ->
                        trackAdRevenue("rewarded", value)
                    }
                    rewardedAd = ad
                    _rewardedAdReady.value = true
                    Log.d(TAG, "Rewarded ad loaded")
                    analytics?.logEvent("ad_loaded", mapOf("ad_type" to "rewarded"))
                }
                override fun onAdFailedToLoad(err: LoadAdError) {
                    rewardedAd = null
                    _rewardedAdReady.value = false
                    Log.w(TAG, "Rewarded ad load failed: ${err.message}")
                    analytics?.logEvent(
                        "ad_load_failed",
                        mapOf(
                            "ad_type" to "rewarded",
                            "error_code" to err.code,
                            "reason" to err.message
                        )
                    )
                    analytics?.recordNonFatal(
                        "ad_load_failed_rewarded",
                        IllegalStateException("Rewarded load failed: ${err.code} ${err.message}"),
                        mapOf("ad_type" to "rewarded", "error_code" to err.code.toString())
                    )
                }
            }
        )
    }

    /**
     * Check if an interstitial was already shown today.
     * Uses the in-memory flag first, otherwise reads the stored date.
     */
    private suspend fun wasAdShownToday(): Boolean {
        // When the in-memory flag is false, this reads the first value from the preferences flow
        // and compares it with today's ISO date, such as "2024-03-05", in the device's default
        // time zone.
        if (interstitialShownToday) return true
        val lastDate = prefs.lastInterstitialAdShownDate.first()
        return lastDate == LocalDate.now().toString()
    }

    /**
     * Sets both the flag and the stored date, so the cap holds within this process and after a
     * restart.
     */
    internal suspend fun markAdShownToday() {
        interstitialShownToday = true
        prefs.setLastInterstitialAdShownDate(LocalDate.now().toString())
    }

    fun showInterstitialAd(activity: Activity, onDismissed: () -> Unit) {
        // A second call cancels the first call's wait. If the first call was still waiting, its
        // onDismissed never runs.
        interstitialWaitJob?.cancel()
        interstitialWaitJob = adScope.launch {
            // When the daily cap is reached, the ad is skipped and the caller continues at once
            // through onDismissed.
            if (wasAdShownToday()) {
                analytics?.logEvent("ad_show_skipped_daily_cap", mapOf("ad_type" to "interstitial"))
                onDismissed()
                return@launch
            }

            val ad = interstitialAd
            if (ad != null) {
                showLoadedInterstitial(activity, ad, onDismissed)
                return@launch
            }

            // No ad is cached, so a load starts and the coroutine waits up to 1500 ms. If the wait
            // block does not finish in time, withTimeoutOrNull returns null.
            preloadAd()
            val becameReady = withTimeoutOrNull(1500L, AdManagerShowInterstitialAdBecameReadyClosure(this@AdManager))
            if (becameReady != null) {
                // The field is read again because the wait can end before a load has stored an ad.
                val readyAd = interstitialAd
                if (readyAd != null) {
                    showLoadedInterstitial(activity, readyAd, onDismissed)
                } else {
                    onDismissed()
                }
            } else {
                onDismissed()
            }
        }
    }

    fun showDefaultEntryAd(activity: Activity, onDismissed: () -> Unit) {
        analytics?.logEvent("ad_entry_flow_selected", mapOf("flow" to "interstitial"))
        showInterstitialAd(activity, onDismissed)
    }

    fun isDefaultEntryAdReady(): Boolean = _adReady.value

    /**
     * Runs on the main dispatcher. After clear() cancels it, coroutines launched here are
     * cancelled before they start, so showInterstitialAd and showRewardedAd no longer call back.
     */
    private val adScope = CoroutineScope(Dispatchers.Main)

    private var interstitialWaitJob: Job? = null
    private var rewardedWaitJob: Job? = null

    private fun showLoadedInterstitial(activity: Activity, ad: InterstitialAd, onDismissed: () -> Unit) {
        // The callback is set before show(), so the show, dismiss and failure events all reach it.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // The ad is cleared before onDismissed runs, so callers that check
                // isDefaultEntryAdReady at that point see false. A new load then starts for the
                // next show.
                interstitialAd = null
                _adReady.value = false
                onDismissed()
                preloadAd()
            }
            override fun onAdFailedToShowFullScreenContent(err: AdError) {
                interstitialAd = null
                _adReady.value = false
                onDismissed()
                preloadAd()
                analytics?.logEvent(
                    "ad_show_failed",
                    mapOf(
                        "ad_type" to "interstitial",
                        "error_code" to err.code,
                        "reason" to err.message
                    )
                )
            }
            override fun onAdShowedFullScreenContent() {
                analytics?.logEvent("ad_shown", mapOf("ad_type" to "interstitial"))
                // The follow-up work runs on adScope, so clear() cancels it along with the wait
                // jobs.
                adScope.launch(block = AdManagerShowLoadedInterstitialOnAdShowedFullScreenContentClosure(this@AdManager))
            }
        }
        ad.show(activity)
    }

    /**
     * Unlike interstitials, rewarded ads have no daily cap. A cached ad is shown at once;
     * otherwise a load starts before the wait job is launched.
     */
    fun showRewardedAd(activity: Activity, onRewarded: (RewardItem) -> Unit, onDismissed: () -> Unit) {
        val ad = rewardedAd
        if (ad != null) {
            showLoadedRewarded(ad, activity, onRewarded, onDismissed)
            return
        }
        preloadRewardedAd()
        // A newer request replaces the earlier wait job, as in showInterstitialAd.
        rewardedWaitJob?.cancel()
        rewardedWaitJob = adScope.launch(block = AdManagerShowRewardedAdClosure(onDismissed, this, activity, onRewarded))
    }

    /**
     * The reward arrives through the listener passed to show(), which is separate from the
     * dismissal callback. A caller can receive onRewarded and, separately, onDismissed.
     */
    internal fun showLoadedRewarded(ad: RewardedAd, activity: Activity, onRewarded: (RewardItem) -> Unit, onDismissed: () -> Unit) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                rewardedAd = null
                _rewardedAdReady.value = false
                onDismissed()
                preloadRewardedAd()
            }
            override fun onAdFailedToShowFullScreenContent(err: AdError) {
                rewardedAd = null
                _rewardedAdReady.value = false
                onDismissed()
                preloadRewardedAd()
                analytics?.logEvent(
                    "ad_show_failed",
                    mapOf(
                        "ad_type" to "rewarded",
                        "error_code" to err.code,
                        "reason" to err.message
                    )
                )
            }
            override fun onAdShowedFullScreenContent() {
                analytics?.logEvent("ad_shown", mapOf("ad_type" to "rewarded"))
            }
        }
        ad.show(activity) { reward ->
            onRewarded(reward)
        }
    }

    /**
     * The scope is cancelled for good, so this manager cannot launch further show waits after this
     * call.
     */
    fun clear() {
        interstitialWaitJob?.cancel()
        rewardedWaitJob?.cancel()
        adScope.cancel()
    }

    /**
     * valueMicros is in millionths of the currency unit, so a paid value of 0.0125 USD arrives as
     * 12500.
     */
    private fun trackAdRevenue(adType: String, value: AdValue) {
        analytics?.logEvent(
            "ad_revenue_paid",
            mapOf(
                "ad_type" to adType,
                "currency" to value.currencyCode,
                "value_micros" to value.valueMicros,
                "precision" to value.precisionType
            )
        )
    }

    private fun logCountryDetectionOnce(
        country: String,
        inDefaultPriorityCountries: Boolean,
        eligible: Boolean,
        cfg: AdCountryConfig
    ) {
        // The mode follows the same order of checks as eligibility in isAdCountry.
        val mode = when {
            cfg.showToAnyone -> "show_to_anyone"
            !cfg.filterEnabled -> "filter_disabled"
            else -> "allowlist"
        }
        // Joins the fields into a key such as "US|true|true|allowlist". An event is logged each
        // time the key changes, not only on the first call.
        val signature = listOf(country, inDefaultPriorityCountries, eligible, mode).joinToString("|")
        // getAndSet swaps the value atomically, so when two threads report the same new key, only
        // one of them sees a different previous value and logs.
        val previous = lastCountryDetectionSignature.getAndSet(signature)
        if (previous != signature) {
            analytics?.logEvent(
                "ad_country_detected",
                mapOf(
                    "country" to country,
                    "is_us_ca_hk" to inDefaultPriorityCountries,
                    "eligible" to eligible,
                    "mode" to mode
                )
            )
        }
    }

    private fun resolveCountryCode(): String {
        // If the telephony service is missing or throws, tm is null and the SIM and network steps
        // are skipped.
        val tm = try {
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        } catch (_: Exception) {
            null
        }
        // Sources are tried in order: SIM country, then network country, then the default locale.
        // A blank ISO code moves on to the next source.
        tm?.simCountryIso?.uppercase()?.takeIf { it.isNotBlank() }?.let { return it }
        tm?.networkCountryIso?.uppercase()?.takeIf { it.isNotBlank() }?.let { return it }
        // The locale country is returned as is, without a blank check.
        return Locale.getDefault().country.uppercase()
    }

    /**
     * Wraps the Kotlin lambda in the SDK's OnPaidEventListener interface. The rewarded overload
     * below does the same.
     */
    private fun InterstitialAd.attachPaidListener(onPaid: (AdValue) -> Unit) {
        onPaidEventListener = OnPaidEventListener { value ->
            onPaid(value)
        }
    }

    private fun RewardedAd.attachPaidListener(onPaid: (AdValue) -> Unit) {
        onPaidEventListener = OnPaidEventListener { value ->
            onPaid(value)
        }
    }
}
