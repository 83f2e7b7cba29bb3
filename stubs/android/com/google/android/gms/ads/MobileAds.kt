// Stand-in for the Google Mobile Ads SDK, which is not served here: initialising it only reports
// that it is done.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // This calls back at once with no status, whereas the SDK passes an InitializationStatus
        // once setup completes.
        listener.onInitializationComplete()
    }
}
