// Stand-in for the Google Mobile Ads SDK's interstitial: a load is never filled, so it never shows
// and never closes.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adListener: AdListener? = null
    /**
     * This is fixed at false, whereas in the SDK it turns true once a load succeeds.
     */
    val isLoaded = false

    fun loadAd(request: AdRequest) {
    }

    fun show() {
    }
}

abstract class AdListener {
    open fun onAdClosed() {
    }
}
