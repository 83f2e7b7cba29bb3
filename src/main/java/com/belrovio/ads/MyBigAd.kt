/*
 * Holds a single InterstitialAd in this object's state. init must run first, to create it and
 * start the first load. show plays the ad only when isLoaded and keeps the caller's callback. The
 * close listener requests the next ad before it invokes that callback.
 */
package com.belrovio.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/** The app's interstitial: loaded once at start, shown when loaded and loaded again once closed. */
object MyBigAd {

    /**
     * Null until init runs; until then show goes on at once.
     */
    private var interstitialAd: InterstitialAd? = null
    private var onClosed: (() -> Unit)? = null

    fun init(context: Context) {
        interstitialAd = InterstitialAd(context).apply {
            adListener = object : AdListener() {
                override fun onAdClosed() {
                    loadAd(AdRequest.Builder().build())
                    onClosed?.invoke()
                }
            }
            loadAd(AdRequest.Builder().build())
        }
    }

    /** Shows the interstitial when one is loaded, then goes on with onClosed; else goes on at once. */
    fun show(activity: Activity, onClosed: (() -> Unit)?) {
        val ad = interstitialAd
        if (ad != null && ad.isLoaded) {
            // Stored before the ad opens, because only the close listener calls it.
            this.onClosed = onClosed
            ad.show()
        } else {
            onClosed?.invoke()
        }
    }
}
