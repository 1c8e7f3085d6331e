// Stand-in for Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not served here:
// only the members app.privimex.ads.AdManager calls.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Completes on the next main-looper turn with an empty status, unlike the SDK, which first
        // starts mediation adapters.
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(object : InitializationStatus {}) }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

/** [precisionType] 0 = unknown, as AdValue.PrecisionType.UNKNOWN. */
class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

/** Loads [create]'s ad on the main looper, or fails as the SDK does for an empty ad unit id (ERROR_CODE_INVALID_REQUEST). */
internal fun <AdT> deliverLoad(adUnitId: String, callback: AdLoadCallback<AdT>, create: () -> AdT) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isBlank()) callback.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit ID"))
        else callback.onAdLoaded(create())
    }
}

/** Shows a full-screen ad: shown (this stand-in earns nothing, so a zero paid event), [reward], then dismissed. */
internal fun deliverShow(callback: FullScreenContentCallback?, paid: OnPaidEventListener?, reward: (() -> Unit)? = null) {
    Handler(Looper.getMainLooper()).post {
        callback?.onAdShowedFullScreenContent()
        paid?.onPaidEvent(AdValue(0, "USD", 0L))
        reward?.invoke()
        callback?.onAdDismissedFullScreenContent()
    }
}
