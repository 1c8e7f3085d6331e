package app.privimex.remoteconfig

import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdRemoteConfigManagerTest {

    @Test
    fun failedFetchFallsBackToDefaultsAndFeedsCodexExtraArgs() {
        val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
        val config = runBlocking { app.adRemoteConfigManager.initAndFetch() }

        assertEquals(AdCountryConfig(false, false, setOf("US", "CA", "HK"), false, true), config)
        assertTrue(ShadowLog.getLogsForTag("PriviMexAnalytics").any { it.msg.startsWith("ad_rc_fetch_failed") })
        assertEquals("", app.processManager.codexExtraArgsProvider())

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("codex_extra_args" to "  --sandbox danger-full-access \n"))
        assertEquals("--sandbox danger-full-access", app.processManager.codexExtraArgsProvider())
    }

    @Test
    fun allowlistKeepsTwoLetterCodesFromAnySeparator() {
        val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
        val manager = AdRemoteConfigManager(app.analyticsManager)
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        remoteConfig.setDefaultsAsync(mapOf("ad_country_allowlist" to " us;ca\nhk, USA,,x De"))
        assertEquals(setOf("US", "CA", "HK", "DE"), manager.getCurrentConfig().allowlist)
        remoteConfig.setDefaultsAsync(mapOf("ad_country_allowlist" to "  "))
        assertEquals(emptySet<String>(), manager.getCurrentConfig().allowlist)
    }
}
