// Stand-in for Google Mobile Ads SDK RewardedAd (not served here): loads at once, shows shown -> reward -> dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.deliverLoad
import com.google.android.gms.ads.deliverShow

class RewardItem(val amount: Int, val type: String)

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null

    /**
     * This stub ignores activity and always grants RewardItem(1, "reward"). The real SDK rewards
     * only a watched ad.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        deliverShow(fullScreenContentCallback, onPaidEventListener) { listener.onUserEarnedReward(RewardItem(1, "reward")) }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            deliverLoad(adUnitId, callback) { RewardedAd() }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()
