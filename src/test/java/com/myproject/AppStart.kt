/*
 * Builds the launcher activity with Robolectric's setup, which runs its create, start and resume.
 * It waits first for the apps grid to get items and then two seconds more. It then draws the decor
 * view onto a bitmap and stops the stub server.
 */
package com.myproject

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.belrovio.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer
import java.io.File

/**
 * The README's start command, not a test: starts the stub server with the data file given as
 * -Dapps (stubs/apps.json by default), launches the app from its launcher intent and writes a
 * screenshot of the first screen to target/first-activity.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val server = StubServer(File(System.getProperty("apps", "stubs/apps.json"))).start()
        // Set before the activity is built, so code that reads backend.url during start sees the
        // stub.
        System.setProperty("backend.url", server.url)
        val context = RuntimeEnvironment.getApplication()
        // Taken from the manifest's launcher entry, so the screen that starts follows the manifest
        // rather than a fixed class.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rvAllApps)
        waitFor("the in-house apps") { (grid.adapter?.itemCount ?: 0) > 0 }
        val end = System.currentTimeMillis() + 2000
        waitFor("the icons") { System.currentTimeMillis() > end }
        val root = activity.window.decorView
        // At the configured w360dp-h640dp-xhdpi the density is twice the dp size, so the shot is
        // 720 × 1280 pixels.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/first-activity.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${screen.simpleName} with ${grid.adapter?.itemCount} apps from ${server.url}; screenshot target/first-activity.png")
        server.stop()
    }
}
