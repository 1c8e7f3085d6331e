package app.privimex

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.privimex.ads.AdManager
import app.privimex.analytics.AnalyticsManager
import app.privimex.billing.PremiumBillingManager
import app.privimex.data.PreferencesManager
import app.privimex.proot.DeviceBridge
import app.privimex.proot.ProcessManager
import app.privimex.proot.ProotManager
import app.privimex.proot.SetupManager
import app.privimex.receiver.ReengagementNotificationWorker
import app.privimex.receiver.ReminderScheduler
import app.privimex.remoteconfig.AdRemoteConfigManager
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PriviMexApp : Application() {
    lateinit var prootManager: ProotManager
        private set
    lateinit var setupManager: SetupManager
        private set
    lateinit var processManager: ProcessManager
        private set
    lateinit var preferencesManager: PreferencesManager
        private set
    lateinit var adManager: AdManager
        private set
    lateinit var analyticsManager: AnalyticsManager
        private set
    lateinit var adRemoteConfigManager: AdRemoteConfigManager
        private set
    lateinit var premiumBillingManager: PremiumBillingManager
        private set

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    lateinit var deviceBridge: DeviceBridge
        private set

    // Startup bundle check shown by MainActivity's loading view.
    private val _phase = MutableStateFlow(StartupBundleUpdateStatus.CHECKING)
    internal val phase: StateFlow<StartupBundleUpdateStatus> = _phase.asStateFlow()
    private val _loadingStatus = MutableStateFlow("")
    val loadingStatus: StateFlow<String> = _loadingStatus.asStateFlow()
    private val _loadingProgress = MutableStateFlow(0f)
    val loadingProgress: StateFlow<Float> = _loadingProgress.asStateFlow()

    /**
     * Weak reference to the current foreground Activity, tracked through the
     * activity lifecycle callbacks.
     */
    @Volatile
    var currentActivity: WeakReference<Activity>? = null
        private set

    // ── First ad gate ──
    // These flags ensure the first eligible ad for a cold app launch is shown when actually eligible.
    @Volatile internal var launchAdPending = true
    @Volatile internal var launchAdShownThisProcess = false
    private val suppressLaunchAdsForVirtualAndroid by lazy {
        val searchSpace =
            listOf(
                Build.FINGERPRINT,
                Build.MODEL,
                Build.PRODUCT,
                Build.MANUFACTURER,
                Build.HARDWARE,
            )
                .map { it.orEmpty().lowercase(Locale.US) }

        // Every field is lowercased with Locale.US so the match does not depend on the device
        // locale. Being lazy, the result is computed once per process.
        searchSpace.any { value ->
            value.contains("redroid") ||
                value.contains("waydroid") ||
                value.contains("emulator") ||
                value.contains("sdk_gphone") ||
                value.contains("goldfish") ||
                value.contains("ranchu")
        }
    }

    /**
     * Attempts the first eligible launch ad for this process.
     */
    internal fun maybeShowLaunchAd(reason: String) {
        // This check runs before launching so calls that cannot show anything skip the coroutine.
        // It is repeated inside because the flags can change before the coroutine runs on the main
        // dispatcher.
        if (launchAdShownThisProcess || !launchAdPending) return
        // The activity is captured now and not re-read inside the coroutine. With no resumed
        // activity, the launch ad stays pending so a later call can still show it.
        val activity = currentActivity?.get() ?: return

        appScope.launch {
            if (launchAdShownThisProcess || !launchAdPending) return@launch
            if (suppressLaunchAdsForVirtualAndroid) {
                launchAdPending = false
                analyticsManager.logEvent(
                    "launch_ad_skipped_virtual_android",
                    mapOf("reason" to reason),
                )
                return@launch
            }
            val hasRated = preferencesManager.hasRated.first()
            val premiumActive = preferencesManager.premiumActive.first()
            // Rated users, premium users and non-ad countries clear the pending flag, so no later
            // call in this process retries.
            if (hasRated || premiumActive || !adManager.isAdCountry()) {
                launchAdPending = false
                return@launch
            }
            // Leaving launchAdPending true lets a later call show the ad once it is ready.
            if (!adManager.isDefaultEntryAdReady()) {
                // Keep the launch ad pending until the entry ad is ready.
                return@launch
            }

            // Both flags flip before the show call, so a second caller cannot start another launch
            // ad while this one is showing.
            launchAdShownThisProcess = true
            launchAdPending = false
            analyticsManager.logEvent(
                "launch_ad_show_attempt",
                mapOf("reason" to reason),
            )
            adManager.showDefaultEntryAd(
                activity = activity,
            ) {
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Initialize preferences first
        preferencesManager = PreferencesManager(this)
        // Initialize analytics early so logging is available from the start
        analyticsManager = AnalyticsManager(this)
        adRemoteConfigManager = AdRemoteConfigManager(analyticsManager)
        premiumBillingManager = PremiumBillingManager(
            context = this,
            preferencesManager = preferencesManager,
            analyticsManager = analyticsManager,
        )

        // Blocks onCreate until the migration finishes, so nothing below reads deprecated model
        // ids.
        runBlocking {
            preferencesManager.migrateDeprecatedModelIds()
        }

        // App-level language preference. Default Hong Kong users to zh-HK
        // when no language has been saved yet.
        runBlocking {
            val savedLanguage = preferencesManager.appLanguageTag.first()
            val resolvedLanguage =
                if (savedLanguage.isBlank()) {
                    if (isHongKongUser()) "zh-HK" else ""
                } else {
                    savedLanguage
                }

            // Only an auto-detected zh-HK is saved. An empty result stays unsaved, so detection
            // runs again on the next launch.
            if (savedLanguage.isBlank() && resolvedLanguage == "zh-HK") {
                preferencesManager.setAppLanguageTag(resolvedLanguage)
            }

            // Applied inside runBlocking so the locale is set before any activity inflates its
            // views.
            applyAppLanguage(resolvedLanguage)
        }

        prootManager = ProotManager(this)
        if (prootManager.isRootfsInstalled()) {
            // Only ensure defaults if rootfs is already installed
            prootManager.ensureDefaultModel()
        }

        setupManager = SetupManager(this, prootManager, preferencesManager, analyticsManager)
        processManager = ProcessManager(prootManager, analyticsManager).apply {
            // The lambda reads the remote config each time it is called, so values fetched later
            // in startup still reach the process.
            codexExtraArgsProvider = { adRemoteConfigManager.getCodexExtraArgs() }
        }

        if (prootManager.isRootfsInstalled()) {
            appScope.launch(Dispatchers.IO) {
                // runCatching makes a failed bundle update still reach DONE, so the loading view
                // never stays in CHECKING or UPDATING.
                runCatching {
                    setupManager.updateBundleIfNeededWithPolicy(force = false) { update ->
                        _loadingStatus.value = getString(update.step.labelRes)
                        _loadingProgress.value = update.progress
                        _phase.value = StartupBundleUpdateStatus.UPDATING
                    }
                }
                _phase.value = StartupBundleUpdateStatus.DONE
            }
        } else {
            // With no rootfs there is nothing to update, so the loading view is released right
            // away.
            _phase.value = StartupBundleUpdateStatus.DONE
        }

        // Load saved Codex UI version and branch from preferences, and start an
        // update check in the background when tracking "latest".
        appScope.launch(Dispatchers.IO) {
            val version = preferencesManager.codexappVersion.first()
            processManager.codexappVersion = version
            processManager.codexappBranch = preferencesManager.codexappBranch.first()
            // The version is read before the check because only "latest" triggers a background
            // update.
            if (version == "latest") {
                processManager.updateCodexuiLatestInBackground()
            }
        }

        deviceBridge = DeviceBridge(this, prootManager)
        deviceBridge.start()
        adManager = AdManager(this)
        premiumBillingManager.start()

        // Check whether billing initialized within 5s
        appScope.launch {
            // Waits 5000 ms, then logs one snapshot of billing state. Plans still empty at that
            // point are reported as billing_ready false.
            delay(5000)
            val product = premiumBillingManager.premiumProductDetails.value
            val plans = premiumBillingManager.premiumPlans.value
            val premiumActive = preferencesManager.premiumActive.first()
            analyticsManager.logEvent(
                "billing_readiness_check",
                mapOf(
                    "billing_ready" to plans.isNotEmpty(),
                    "product_id" to (product?.productId ?: "null"),
                    "plan_count" to plans.size,
                    "base_plan_ids" to plans.joinToString(",") { it.basePlanId },
                    "premium_active" to premiumActive,
                    "build_type" to "release",
                    "version_code" to BuildConfig.VERSION_CODE,
                ),
            )
        }

        // Fetch remote ad config before initializing ads.
        appScope.launch {
            adManager.fakeUsUser = preferencesManager.fakeUsUser.first()
            // The cached config is applied first so country checks work before the network fetch
            // returns. The fetched config then replaces it.
            adManager.updateCountryConfig(adRemoteConfigManager.getCurrentConfig())
            val config = adRemoteConfigManager.initAndFetch()
            adManager.updateCountryConfig(config)

            val hasRated = preferencesManager.hasRated.first()
            val premiumActive = preferencesManager.premiumActive.first()

            // Ads are never initialized for rated or premium users.
            if (!hasRated && !premiumActive) {
                adManager.init()
            }
            if (!hasRated && !premiumActive && adManager.isDefaultEntryAdReady()) {
                maybeShowLaunchAd("app_init")
            }

            // Seed the first launch time for the re-engagement notification.
            if (preferencesManager.lastAppOpenedAt.first() <= 0L) {
                preferencesManager.setLastAppOpenedAt(System.currentTimeMillis())
            }
            ReengagementNotificationWorker.schedule(this@PriviMexApp)
        }

        appScope.launch {
            // collectLatest cancels the handling of a previous value when a newer readiness value
            // arrives.
            adManager.adReady.collectLatest(PriviMexAppOnCreateAdReadyClosure(this@PriviMexApp))
        }

        appScope.launch {
            adManager.rewardedAdReady.collectLatest(PriviMexAppOnCreateRewardedAdReadyClosure(this@PriviMexApp))
        }

        // Record the install time and schedule the engagement reminder.
        appScope.launch {
            preferencesManager.ensureInstallTime()
        }
        ReminderScheduler.schedule(this)

        // Refresh bridge scripts off the main thread when rootfs is present.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            if (prootManager.isRootfsInstalled()) {
                setupManager.refreshBridgeScripts()
            }
        }

        // Track the current Activity so launch ads can be shown on it.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
                appScope.launch(
                    Dispatchers.IO,
                    block = PriviMexAppOnCreateOnActivityResumedClosure(this@PriviMexApp),
                )
            }
            override fun onActivityPaused(activity: Activity) {
                // Only clear if this specific activity is the one being paused
                if (currentActivity?.get() === activity) {
                    currentActivity = null
                }
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /**
     * Apply app locale at runtime.
     *
     * Empty string means follow system locale.
     */
    fun applyAppLanguage(languageTag: String) {
        val locales = if (languageTag.isBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(languageTag)
        }

        // An empty locale list tells AppCompat to follow the system locale.
        AppCompatDelegate.setApplicationLocales(locales)

        // The default Locale and the Application resources are also updated, so getString on this
        // context, such as the loading status labels, uses the chosen language.
        if (languageTag.isNotBlank()) {
            val locale = Locale.forLanguageTag(languageTag)
            Locale.setDefault(locale)
            val config = resources.configuration
            config.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }

    @Suppress("DEPRECATION")
    private fun isHongKongUser(): Boolean {
        val telephonyManager = try {
            // Any failure to get the telephony service is treated as having no SIM or network
            // information.
            getSystemService(TELEPHONY_SERVICE) as? TelephonyManager
        } catch (_: Exception) {
            null
        }

        val simCountry = telephonyManager?.simCountryIso
            ?.uppercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }

        // A non-blank SIM country decides the result. Network country and locale are then ignored
        // even when the SIM is not HK.
        if (simCountry != null) {
            return simCountry == "HK"
        }

        val networkCountry = telephonyManager?.networkCountryIso
            ?.uppercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }

        // Falls back to the network country, then to the default locale's country.
        val resolvedCountry = networkCountry ?: Locale.getDefault().country.uppercase(Locale.ROOT)
        return resolvedCountry == "HK"
    }
}
