package app.privimex.ads

import android.app.Activity
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.remoteconfig.AdCountryConfig
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Runs the main looper until [done] holds (background DataStore work posts back to it). */
internal fun idleMainUntil(done: () -> Boolean) {
    // Gives up after 10 seconds so a condition that never holds fails instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // One last idle runs work posted after the final check passed.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

    @Test
    fun launchInterstitialIsCappedDailyAndRewardedAdRewardsThenDismisses() {
        val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val today = LocalDate.now().toString()
        // Waits for the launch interstitial shown at startup and for today's date to be stored as
        // its last shown date.
        idleMainUntil {
            app.launchAdShownThisProcess &&
                runBlocking { app.preferencesManager.lastInterstitialAdShownDate.first() } == today
        }

        // A new process (fresh AdManager) reads the stored date and skips without requesting an ad.
        val fresh = AdManager(app)
        var skipped = false
        fresh.showInterstitialAd(activity) { skipped = true }
        idleMainUntil { skipped }
        assertFalse(fresh.adReady.value)

        val events = mutableListOf<String>()
        // The rewarded ad has to finish loading before it can be shown.
        idleMainUntil { app.adManager.rewardedAdReady.value }
        app.adManager.showRewardedAd(activity, { events += "rewarded" }, { events += "dismissed" })
        idleMainUntil { "dismissed" in events }
        // The reward callback must run before the dismiss callback.
        assertEquals(listOf("rewarded", "dismissed"), events)
    }

    @Test
    fun adEligibilityFollowsCountryConfigFakeUserAndEmulator() {
        val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
        // SIM country is lower case "de" while the sets hold "DE", so the match ignores case.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("de")
        val ads = AdManager(app)

        ads.updateCountryConfig(AdCountryConfig(false, false, AdManager.AD_COUNTRIES, false))
        assertTrue(ads.isAdCountry())
        ads.updateCountryConfig(AdCountryConfig(true, false, AdManager.AD_COUNTRIES, false))
        assertFalse(ads.isAdCountry())
        ads.updateCountryConfig(AdCountryConfig(true, false, setOf("DE"), false))
        assertTrue(ads.isAdCountry())
        ads.updateCountryConfig(AdCountryConfig(true, true, emptySet(), false))
        assertTrue(ads.isAdCountry())

        ads.updateCountryConfig(AdCountryConfig(true, false, emptySet(), false))
        // With an empty country set, fakeUsUser alone makes the device eligible.
        ads.fakeUsUser = true
        assertTrue(ads.isAdCountry())
        // An emulator build fingerprint turns eligibility off even for the fake user.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15")
        assertFalse(ads.isAdCountry())
    }
}
