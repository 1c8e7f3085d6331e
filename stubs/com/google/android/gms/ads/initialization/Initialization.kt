// Stand-in for Google Mobile Ads SDK initialization types (not served here).
package com.google.android.gms.ads.initialization

/**
 * Empty here, unlike the SDK's adapter status map.
 */
interface InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
