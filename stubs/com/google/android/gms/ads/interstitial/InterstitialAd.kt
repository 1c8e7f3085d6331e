// Stand-in for Google Mobile Ads SDK InterstitialAd (not served here): loads at once, shows shown -> dismissed.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.deliverLoad
import com.google.android.gms.ads.deliverShow

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null

    /**
     * The activity is ignored here, unlike the SDK, which presents the ad over it.
     */
    fun show(activity: Activity) = deliverShow(fullScreenContentCallback, onPaidEventListener)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            deliverLoad(adUnitId, callback) { InterstitialAd() }
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
