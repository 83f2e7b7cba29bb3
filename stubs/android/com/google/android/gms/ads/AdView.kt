// Stand-in for the Google Mobile Ads SDK's banner: a labelled grey box that is never filled.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        text = "Ad"
    }

    init {
        setBackgroundColor(Color.LTGRAY)
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * This ignores the request, whereas the SDK's AdView fetches and displays an ad.
     */
    fun loadAd(request: AdRequest) {
        label.text = "Ad (no fill)"
    }
}
