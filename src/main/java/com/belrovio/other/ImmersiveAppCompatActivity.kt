/*
 * Gives the app's screens two shared behaviours: the window-focus hook that applies the immersive
 * flags, and a banner load with a default AdRequest.
 */
package com.belrovio.other

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/**
 * Full-screen immersive base of the app's screens: the status and navigation bars stay hidden
 * whenever the window has focus, and come back only for a swipe.
 */
@Suppress("DEPRECATION")
open class ImmersiveAppCompatActivity : AppCompatActivity() {

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // The flags are set again each time focus returns, for instance after a dialog closes.
            // The LAYOUT flags keep the content laid out under the bars, so it does not jump when
            // a swipe shows them.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    fun loadBannerAd(adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }
}
