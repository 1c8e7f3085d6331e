/*
 * Keeps the app's settings and small state in one DataStore preferences file named "settings",
 * exposing each setting as a cold flow and each change as a suspend setter. The read flows are
 * built on the same dataStore.data stream, so after any edit, flows built straight on it with map
 * emit again, even when their own value did not change. Every setter goes through the private edit
 * helper, which moves the DataStore transaction onto Dispatchers.IO and suspends until it is
 * written. The companion keys tie this class to the flow, collector and closure classes in this
 * package, so renaming a key string strands values already stored under the old name.
 */
package app.privimex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** App settings and small state on DataStore preferences; flows and setters are built from the pieces in this package. */
class PreferencesManager(context: Context) {
    // One store per PreferencesManager: the app makes one, in PriviMexApp.
    private val dataStore: DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.applicationContext.preferencesDataStoreFile("settings") }
    /**
     * Shared source for the flows below; each collection of a derived flow opens its own DataStore
     * subscription, which starts with the current stored snapshot.
     */
    private val data: Flow<Preferences> = dataStore.data

    // Edits run on IO: DataStore runs the change in the caller's context, and a change waiting for a
    // busy main thread would hold up every later edit.
    private suspend fun edit(change: suspend (MutablePreferences) -> Unit) {
        withContext(Dispatchers.IO) { dataStore.edit(change) }
    }

    /**
     * Only these two flags get catch here: an IOException while reading becomes a single false
     * emission, after which the flow completes, while any other error is rethrown to the
     * collector.
     */
    val isSetupComplete: Flow<Boolean> =
        SetupCompleteFlow(data).catch(PreferencesManagerIsSetupCompleteClosure())
    val isOnboardingComplete: Flow<Boolean> =
        OnboardingCompleteFlow(data).catch(PreferencesManagerIsOnboardingCompleteClosure())

    /**
     * apiKey and setApiKey both go by this normalized name, not the raw stored string, so with
     * "nvidia" stored, setApiKey files the key under the OpenRouter slot.
     */
    val apiProvider: Flow<String> = ApiProviderFlow(data)
    /**
     * apiProvider is itself derived from data, so a single edit can make both inputs emit, and
     * combine may then produce two values in a row for that one change.
     */
    val apiKey: Flow<String> = combine(apiProvider, data, PreferencesManagerApiKeyClosure())
    val openAiCompatibleBaseUrl: Flow<String> = OpenAiBaseUrlFlow(data)
    val braveSearchApiKey: Flow<String> = BraveSearchApiKeyFlow(data)

    val selectedModel: Flow<String> = SelectedModelFlow(data)
    val selectedModelReasoning: Flow<Boolean> = SelectedModelReasoningFlow(data)
    val selectedModelImages: Flow<Boolean> = ModelImagesFlow(data)
    val selectedModelContext: Flow<Int> = ModelContextFlow(data)
    val selectedModelMaxOutput: Flow<Int> = ModelMaxOutputFlow(data)

    val telegramEnabled: Flow<Boolean> = TelegramEnabledFlow(data)
    val telegramBotToken: Flow<String> = TelegramBotTokenFlow(data)
    val discordEnabled: Flow<Boolean> = DiscordEnabledFlow(data)
    /**
     * Built with the flow builder and a collector that emits into the builder's own FlowCollector;
     * like its neighbours it stays cold and re-reads data on each collection.
     */
    val discordBotToken: Flow<String> = flow { data.collect(DiscordBotTokenFlowCollector(this)) }
    val whatsappEnabled: Flow<Boolean> = WhatsappEnabledFlow(data)
    /**
     * The typed combine overloads take at most five flows, so the last two fields arrive through
     * chained combine steps that copy the config with one field replaced. No ChannelConfig is
     * emitted until all seven sources have produced a value.
     */
    val channelConfig: Flow<ChannelConfig> =
        combine(
            telegramEnabled,
            discordEnabled,
            telegramBotToken,
            whatsappEnabled,
            discordBotToken,
            PreferencesManagerChannelConfigClosure(),
        )
            .combine(DiscordGuildAllowlistFlow(data), PreferencesManagerChannelConfigGuildAllowlistClosure())
            .combine(DiscordRequireMentionFlow(data), PreferencesManagerChannelConfigRequireMentionClosure())

    val autoStartCodexOnBoot: Flow<Boolean> = AutoStartCodexFlow(data)
    val autoStartOpenClawOnBoot: Flow<Boolean> = AutoStartOpenClawFlow(data)
    val gatewayWasRunning: Flow<Boolean> = GatewayWasRunningFlow(data)
    val appLanguageTag: Flow<String> = AppLanguageTagFlow(data)
    val codexappVersion: Flow<String> = CodexappVersionFlow(data)
    val codexappBranch: Flow<String> = CodexappBranchFlow(data)
    val lastWebviewPath: Flow<String> = LastWebviewPathFlow(data)

    val hasRated: Flow<Boolean> = HasRatedFlow(data)
    val premiumActive: Flow<Boolean> = BooleanPreferenceFlow27(data)
    val fakeUsUser: Flow<Boolean> = FakeUsUserFlow(data)
    val lastAppOpenedAt: Flow<Long> = LastAppOpenedAtFlow(data)
    val lastInterstitialAdShownDate: Flow<String> = LastInterstitialAdShownDateFlow(data)

    /**
     * Read directly with map; a missing key reads as false and 0, so a fresh install reports the
     * retry as unused for version 0.
     */
    val bundleUpdateManualRetryUsed: Flow<Boolean> = data.map { it[KEY_BUNDLE_UPDATE_MANUAL_RETRY_USED] ?: false }
    val bundleUpdateManualRetryVersion: Flow<Int> = data.map { it[KEY_BUNDLE_UPDATE_MANUAL_RETRY_VERSION] ?: 0 }

    val rewardStreakCount: Flow<Int> = RewardStreakCountFlow(data)
    val rewardLastClaimDate: Flow<String> = RewardLastClaimDateFlow(data)

    suspend fun setSetupComplete(complete: Boolean) = edit(PreferencesManagerSetSetupCompleteClosure(complete))
    suspend fun setOnboardingComplete(complete: Boolean) = edit(PreferencesManagerSetOnboardingCompleteClosure(complete))

    /**
     * Trimmed and lowercased before storing, so " OpenAI " is saved as "openai", the spelling
     * PreferencesManagerSetApiKeyClosure matches.
     */
    suspend fun setApiProvider(provider: String) =
        edit(PreferencesManagerSetApiProviderClosure(provider.trim().lowercase()))

    /** Saves [key] as the current provider's key (and as the general key). */
    suspend fun setApiKey(key: String) = edit(PreferencesManagerSetApiKeyClosure(key, apiProvider.first()))
    suspend fun setOpenAiCompatibleBaseUrl(baseUrl: String) = edit(PreferencesManagerSetOpenAiCompatibleBaseUrlClosure(baseUrl))
    suspend fun setOpenAiCompatibleModelId(modelId: String) = edit(PreferencesManagerSetOpenAiCompatibleModelIdClosure(modelId))

    suspend fun setSelectedModel(model: OpenRouterModel) = edit(PreferencesManagerSetSelectedModelClosure(model))
    suspend fun setSelectedModelId(modelId: String) = edit(PreferencesManagerSetSelectedModelIdClosure(modelId))
    /**
     * Only the two listed old ids are rewritten, so repeat calls leave any other or already
     * migrated selection as it is.
     */
    suspend fun migrateDeprecatedModelIds() = edit(PreferencesManagerMigrateDeprecatedModelIdsClosure())

    suspend fun setTelegramEnabled(enabled: Boolean) = edit(PreferencesManagerSetTelegramEnabledClosure(enabled))
    suspend fun setTelegramBotToken(token: String) = edit(PreferencesManagerSetTelegramBotTokenClosure(token))
    suspend fun setDiscordBotToken(token: String) = edit(PreferencesManagerSetDiscordBotTokenClosure(token))
    suspend fun setDiscordEnabled(enabled: Boolean) = edit { it[KEY_DISCORD_ENABLED] = enabled }
    suspend fun setWhatsappEnabled(enabled: Boolean) = edit(PreferencesManagerSetWhatsappEnabledClosure(enabled))

    suspend fun setAutoStartCodexOnBoot(enabled: Boolean) = edit(PreferencesManagerSetAutoStartCodexOnBootClosure(enabled))
    suspend fun setAutoStartOpenClawOnBoot(enabled: Boolean) =
        edit(PreferencesManagerSetAutoStartOpenClawOnBootClosure(enabled))
    suspend fun setGatewayWasRunning(running: Boolean) = edit { it[KEY_GATEWAY_WAS_RUNNING] = running }
    suspend fun setAppLanguageTag(tag: String) = edit(PreferencesManagerSetAppLanguageTagClosure(tag))
    suspend fun setCodexappVersion(version: String) = edit(PreferencesManagerSetCodexappVersionClosure(version))
    suspend fun setCodexappBranch(branch: String) = edit(PreferencesManagerSetCodexappBranchClosure(branch))
    suspend fun setLastWebviewPath(path: String) = edit { it[KEY_LAST_WEBVIEW_PATH] = path }

    suspend fun setOpenClawVersion(version: String) = edit(PreferencesManagerSetOpenClawVersionClosure(version))

    /** Records whether the one manual bundle-update retry of [currentVersion] was used. */
    suspend fun setBundleUpdateManualRetryUsed(used: Boolean, currentVersion: Int) =
        edit(PreferencesManagerSetBundleUpdateManualRetryUsedClosure(used, currentVersion))

    suspend fun setPremiumActive(active: Boolean) = edit(PreferencesManagerSetPremiumActiveClosure2(active))
    suspend fun setLastAppOpenedAt(timeMillis: Long) = edit { it[KEY_LAST_APP_OPENED_AT] = timeMillis }
    /**
     * Stored as passed; lastInterstitialAdShownDate emits this text back unchanged, or an empty
     * string before the first call.
     */
    suspend fun setLastInterstitialAdShownDate(dateIso: String) = edit { it[KEY_LAST_INTERSTITIAL_AD_SHOWN_DATE] = dateIso }
    /**
     * Writes the current time only when no install time exists, so calling it on every launch
     * keeps the first recorded value.
     */
    suspend fun ensureInstallTime() = edit(PreferencesManagerEnsureInstallTimeClosure())

    suspend fun setRewardStreak(count: Int) = edit(PreferencesManagerSetRewardStreakClosure(count))
    suspend fun setRewardLastClaimDate(dateIso: String) = edit(PreferencesManagerSetRewardLastClaimDateClosure(dateIso))

    /**
     * Besides the name, each key's type is part of what is stored: changing the type of a key
     * would not match values already written under that name.
     */
    companion object {
        val KEY_SETUP_COMPLETE = booleanPreferencesKey("setup_complete")
        val KEY_ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
        // Raw provider name as setApiProvider stores it; readers go through ApiProviderCollector,
        // which turns empty or "nvidia" into "openrouter".
        val KEY_API_PROVIDER = stringPreferencesKey("api_provider")
        // General slot, rewritten on every setApiKey call; the per-provider slots below get a copy
        // only when the provider name is recognized.
        val KEY_API_KEY = stringPreferencesKey("api_key")
        val KEY_API_KEY_OPENROUTER = stringPreferencesKey("api_key_openrouter")
        val KEY_API_KEY_ANTHROPIC = stringPreferencesKey("api_key_anthropic")
        val KEY_API_KEY_OPENAI = stringPreferencesKey("api_key_openai")
        val KEY_API_KEY_OPENAI_COMPATIBLE = stringPreferencesKey("api_key_openai_compatible")
        val KEY_API_KEY_GOOGLE = stringPreferencesKey("api_key_google")
        val KEY_OPENAI_COMPATIBLE_BASE_URL = stringPreferencesKey("openai_compatible_base_url")
        val KEY_OPENAI_COMPATIBLE_MODEL_ID = stringPreferencesKey("openai_compatible_model_id")
        val KEY_BRAVE_SEARCH_API_KEY = stringPreferencesKey("brave_search_api_key")
        val KEY_SELECTED_MODEL = stringPreferencesKey("selected_model")
        val KEY_SELECTED_MODEL_REASONING = booleanPreferencesKey("selected_model_reasoning")
        val KEY_SELECTED_MODEL_IMAGES = booleanPreferencesKey("selected_model_images")
        // String-typed, although the flows built on this key and the next one emit Int.
        val KEY_SELECTED_MODEL_CONTEXT = stringPreferencesKey("selected_model_context")
        val KEY_SELECTED_MODEL_MAX_OUTPUT = stringPreferencesKey("selected_model_max_output")
        val KEY_TELEGRAM_ENABLED = booleanPreferencesKey("telegram_enabled")
        val KEY_TELEGRAM_BOT_TOKEN = stringPreferencesKey("telegram_bot_token")
        val KEY_DISCORD_ENABLED = booleanPreferencesKey("discord_enabled")
        val KEY_DISCORD_BOT_TOKEN = stringPreferencesKey("discord_bot_token")
        val KEY_DISCORD_GUILD_ALLOWLIST = stringPreferencesKey("discord_guild_allowlist")
        val KEY_DISCORD_REQUIRE_MENTION = booleanPreferencesKey("discord_require_mention")
        val KEY_WHATSAPP_ENABLED = booleanPreferencesKey("whatsapp_enabled")
        val KEY_AUTO_START_ON_BOOT = booleanPreferencesKey("auto_start_on_boot")
        val KEY_AUTO_START_CODEX_ON_BOOT = booleanPreferencesKey("auto_start_codex_on_boot")
        val KEY_AUTO_START_OPENCLAW_ON_BOOT = booleanPreferencesKey("auto_start_openclaw_on_boot")
        val KEY_BATTERY_OPT_PROMPTED = booleanPreferencesKey("battery_opt_prompted")
        val KEY_GATEWAY_WAS_RUNNING = booleanPreferencesKey("gateway_was_running")
        val KEY_APP_LANGUAGE_TAG = stringPreferencesKey("app_language_tag")
        val KEY_CODEXAPP_VERSION = stringPreferencesKey("codexapp_version")
        val KEY_CODEXAPP_BRANCH = stringPreferencesKey("codexapp_branch")
        val KEY_CUSTOM_WEBVIEW_URL = stringPreferencesKey("custom_webview_url")
        val KEY_LAST_WEBVIEW_PATH = stringPreferencesKey("last_webview_path")
        val KEY_OPENCLAW_VERSION = stringPreferencesKey("openclaw_version")
        val KEY_OPENCLAW_UPDATE_PROMPT_SUPPRESSED_BUNDLED_VERSION =
            stringPreferencesKey("openclaw_update_prompt_suppressed_bundled_version")
        val KEY_BUNDLE_UPDATE_MANUAL_RETRY_USED = booleanPreferencesKey("bundle_update_manual_retry_used")
        // Int-typed partner of the Boolean above; bundleUpdateManualRetryVersion reads it as 0
        // until it is written.
        val KEY_BUNDLE_UPDATE_MANUAL_RETRY_VERSION = intPreferencesKey("bundle_update_manual_retry_version")
        val KEY_HAS_RATED = booleanPreferencesKey("has_rated")
        val KEY_PREMIUM_ACTIVE = booleanPreferencesKey("premium_active")
        val KEY_FAKE_US_USER = booleanPreferencesKey("fake_us_user")
        val KEY_LOG_SECTION_UNLOCKED = booleanPreferencesKey("log_section_unlocked")
        val KEY_FORCE_SHOW_CALENDAR = booleanPreferencesKey("force_show_calendar")
        val KEY_FORCE_SHOW_REWARD_CALENDAR_DEBUG = booleanPreferencesKey("force_show_reward_calendar_debug")
        val KEY_LAST_APP_OPENED_AT = longPreferencesKey("last_app_opened_at")
        val KEY_LAST_INTERSTITIAL_AD_SHOWN_DATE = stringPreferencesKey("last_interstitial_ad_shown_date")
        // Epoch milliseconds written once by ensureInstallTime; InstallTimeCollector reads it with
        // 0 as the unset value.
        val KEY_INSTALL_TIME = longPreferencesKey("install_time")
        val KEY_REWARD_STREAK_COUNT = intPreferencesKey("reward_streak_count")
        val KEY_REWARD_LAST_CLAIM_DATE = stringPreferencesKey("reward_last_claim_date")
        val KEY_REWARD_STREAK_START = longPreferencesKey("reward_streak_start")
        // Comma-separated, sorted day numbers as PreferencesManagerClaimRewardDayClosure writes
        // them, e.g. "1,2,5".
        val KEY_REWARD_CLAIMED_DAYS = stringPreferencesKey("reward_claimed_days")
    }
}
