package app.privimex.billing

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import app.privimex.ads.idleMainUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PremiumBillingManagerTest {

    @Test
    fun withoutPlayStorePremiumStaysUnpaidAndPremiumHidesAds() {
        val app = ApplicationProvider.getApplicationContext<PriviMexApp>()
        val prefs = app.preferencesManager
        // PriviMexApp.onCreate ran start(): no Play Store here, so billing answers unavailable.
        assertTrue(app.premiumBillingManager.billingUnavailable.value)
        assertTrue(app.premiumBillingManager.premiumPlans.value.isEmpty())
        assertFalse(runBlocking { prefs.premiumActive.first() })

        runBlocking { prefs.setPremiumActive(true) }
        // Waiting for lastAppOpenedAt to be recorded lets startup work run before the ad flags are
        // checked.
        idleMainUntil { runBlocking { prefs.lastAppOpenedAt.first() } > 0L }
        assertFalse(app.adManager.adReady.value || app.adManager.rewardedAdReady.value)

        // An activity exists here, so only premium can keep the launch ad from showing.
        Robolectric.buildActivity(Activity::class.java).setup()
        app.maybeShowLaunchAd("test")
        // Waits until the launch ad is no longer pending, then checks that it was never shown.
        idleMainUntil { !app.launchAdPending }
        assertFalse(app.launchAdShownThisProcess)
    }
}
