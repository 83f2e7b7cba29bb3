/*
 * Application subclass that stores itself in a static field when constructed, then in onCreate
 * starts the Mobile Ads SDK, sets an empty StrictMode VM policy and initializes MyBigAd, while the
 * companion exposes the stored Context and a Double rounding helper.
 */
package com

import android.content.Context
import android.os.StrictMode
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.belrovio.ads.MyBigAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import kotlin.math.round

class MyApplication : MultiDexApplication() {

    init {
        mInstance = this
    }

    private val initListener = OnInitializationCompleteListener {

    }

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this@MyApplication, initListener)
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        MyBigAd.init(applicationContext)
    }

    companion object {

        fun instance(): Context {
            if (mInstance == null) {
                mInstance = MyApplication()
            }
            return mInstance ?: throw NullPointerException()
        }

        private var mInstance: MyApplication? = null

        @Suppress("NOTHING_TO_INLINE")
        inline fun Double.round(decimals: Int): Double {

            // Multiplier becomes 10 to the power decimals: 3.14159.round(2) gives round(314.159) /
            // 100 = 3.14, while zero or negative decimals leave it at 1.0 and round to a whole
            // number.
            var multiplier = 1.0
            repeat(decimals) { multiplier *= 10 }
            return round(this * multiplier) / multiplier
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this@MyApplication)
    }
}
