/*
 * Checks the start screen under Robolectric against the stub server from StubServerTest. It covers
 * the visible banner and grid, and the in-house list with its filtering, order, store link and
 * 48-hour cache. It also covers the toast shown when offline and the in-app update flows driven
 * through Play Core's FakeAppUpdateManager.
 */
package com.myproject

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.MyApplication
import com.belrovio.R
import com.belrovio.other.MyPreference
import com.google.android.gms.ads.AdView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.myproject.activity.FirstActivity
import eu.dkaratzas.android.inapp.update.InAppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest : StubServerTest() {

    private fun start() = Robolectric.buildActivity(FirstActivity::class.java).setup().get()

    private fun names(activity: FirstActivity): List<String> {
        val grid = activity.findViewById<RecyclerView>(R.id.rvAllApps)
        // Waits until every item has its own child view, so the names read off the children make
        // up the whole list.
        waitFor("the grid") { grid.adapter != null && grid.childCount == grid.adapter!!.itemCount }
        return (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    @Test
    fun startShowsIntroScreen() {
        val activity = start()
        assertSame(activity.application, MyApplication.instance())
        for (id in intArrayOf(R.id.adView, R.id.imgcreate, R.id.rvAllApps)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        assertTrue(activity.findViewById<AdView>(R.id.adView).childCount > 0)
    }

    @Test
    fun inHouseAppsAreFetchedCachedAndOpened() {
        val installed = PackageInfo().apply { packageName = "com.example.stickerbook" }
        // With this package installed, the list must leave Sticker Book out.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(installed)
        val activity = start()
        val names = names(activity)
        assertEquals("Sketch Pad", names[0])
        assertEquals(4, names.size)
        assertFalse("Sticker Book" in names)
        assertTrue(MyPreference.getAppPrefString("KEY_ALL_APPS").contains("com.example.tilepuzzle"))
        // The cache is the list written under KEY_ALL_APPS, together with its time under
        // KEY_ALL_APPS_TIMESTAMP.
        assertTrue(MyPreference.getAppPrefString("KEY_ALL_APPS_TIMESTAMP").toLong() <= System.currentTimeMillis())

        // Tapping the first child must open the store page of its package through ACTION_VIEW.
        activity.findViewById<RecyclerView>(R.id.rvAllApps).getChildAt(0).performClick()
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.example.sketchpad&referrer=utm_source%3Dinhouse", market.dataString)

        // Within 48 h a second start shows the cached list without asking the server.
        server.stop()
        // With the server stopped, only the cache can supply these names.
        assertEquals(names.toSet(), names(start()).toSet())
        assertEquals(1, server.requests.count { it == "GET /topapps2" })

        // After 48 h the list is fetched again.
        startServer()
        // One millisecond past 48 hours: 48 × 3 600 000 ms = 172 800 000.
        MyPreference.writeSharedPreferences("KEY_ALL_APPS_TIMESTAMP", "${System.currentTimeMillis() - 172800001}")
        assertEquals(4, names(start()).size)
        // The count is one again because the restarted server's request list begins empty, so it
        // counts only the new fetch.
        assertEquals(1, server.requests.count { it == "GET /topapps2" })
    }

    @Test
    fun offlineStartAsksForInternet() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network, the activity must show a toast and send no request.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        start()
        assertEquals("Please Check Your Internet", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun updateIsStartedAndDownloadedUpdateRestarts() {
        val activity = start()
        // The manager is private, so reflection reaches it, and its appUpdateManager is swapped
        // for fakes.
        val field = FirstActivity::class.java.getDeclaredField("inAppUpdateManager").apply { isAccessible = true }
        val manager = field.get(activity) as InAppUpdateManager
        // The fake reports an immediate update, which checkForAppUpdate must start at once.
        val immediate = FakeAppUpdateManager(activity).apply { setUpdateAvailable(2, AppUpdateType.IMMEDIATE) }
        manager.appUpdateManager = immediate
        manager.checkForAppUpdate()
        waitFor("the update flow") { immediate.isImmediateFlowVisible }

        // A flexible download finished elsewhere reaches the handler: RESTART completes it.
        val flexible = FakeAppUpdateManager(activity).apply { setUpdateAvailable(2, AppUpdateType.FLEXIBLE) }
        manager.appUpdateManager = flexible
        manager.checkForAppUpdate()
        // Runs the main looper's pending tasks, so the check's answer is handled before the
        // assert.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A flexible update must not open the immediate flow.
        assertFalse(flexible.isImmediateFlowVisible)
        // The test starts the flexible flow itself once the fake's update info arrives.
        flexible.appUpdateInfo.addOnSuccessListener { flexible.startUpdateFlowForResult(it, AppUpdateType.FLEXIBLE, activity, 1) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Acceptance, download start and completion move the fake to a downloaded install state,
        // which the manager must turn into a snackbar.
        flexible.userAcceptsUpdate()
        flexible.downloadStarts()
        flexible.downloadCompletes()
        var action: TextView? = null
        waitFor("the snackbar") {
            action = activity.window.decorView.findViewById(com.google.android.material.R.id.snackbar_action)
            action?.isShown == true
        }
        assertEquals("RESTART", action!!.text.toString())
        action!!.performClick()
        // RESTART completes the update, which the fake reports as its install splash screen.
        assertTrue(flexible.isInstallSplashScreenVisible)
    }
}
