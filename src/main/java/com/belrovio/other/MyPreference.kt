/*
 * All reads and writes go to one private file named MyPreference, fetched through MyApplication on
 * every access, so the object itself holds no state.
 */
package com.belrovio.other

import android.content.Context
import android.content.SharedPreferences
import com.MyApplication

/** The app's string settings, kept in its SharedPreferences. */
object MyPreference {

    private val preferences: SharedPreferences
        get() = MyApplication.instance().getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    /**
     * Falls back to default also where getString answers null.
     */
    fun getAppPrefString(key: String, default: String = ""): String =
        preferences.getString(key, default) ?: default

    fun writeSharedPreferences(key: String, value: String) {
        // apply saves in the background, but reads in this process see the new value at once.
        preferences.edit().putString(key, value).apply()
    }
}
