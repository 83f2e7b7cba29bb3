/*
 * Robolectric tests of FirstActivity's photo-to-cut-out flow, run against a local HTTP backend
 * whose address the app reads from the backend.url system property. A photo file is handed to the
 * activity as a picker result or crop source. cropBack then runs CropImageActivity on the intent
 * the activity started and delivers its result back. Each test then checks one outcome: a preview
 * start with a saved cut-out and a removeMask upload, or an error toast. Every wait goes through
 * waitFor, which keeps the main looper running until the asynchronous work reports.
 */
package com.myproject

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import com.belrovio.R
import com.belrovio.other.MyPreference
import com.myproject.activity.EmojiPreviewActivity
import com.myproject.activity.FirstActivity
import com.sun.net.httpserver.HttpServer
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CutoutTest : StubServerTest() {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and their
     * click handlers are attached before a test clicks them.
     */
    private fun first() = Robolectric.buildActivity(FirstActivity::class.java).setup().get()

    /** A dark disc on a light background, 160x200. */
    private fun photo(): Uri {
        // The disc is centred at (80, 100) with radius 50 and lies wholly inside the 160x200
        // image. The corners therefore stay background, while (80, 100) and (60, 80), about 28 px
        // from the centre, fall inside the disc.
        val image = Bitmap.createBitmap(160, 200, Bitmap.Config.ARGB_8888)
        Canvas(image).apply { drawColor(Color.rgb(235, 235, 230)) }
            .drawCircle(80f, 100f, 50f, Paint().apply { color = Color.rgb(40, 30, 120) })
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Runs the cropper the activity started and hands its result back. */
    private fun cropBack(activity: FirstActivity) {
        // This pops the intent, so a later call sees the next started activity rather than this
        // one again.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, started.requestCode)
        // Given a source, CropImageActivity crops and finishes inside onCreate, so its result code
        // and intent are already set once setup() returns.
        val crop = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, started.intent).setup().get())
        shadowOf(activity).receiveResult(started.intent, crop.resultCode, crop.resultIntent)
    }

    private fun toast(text: String) = waitFor("the toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun createButtonToChooserThenPickedPhotoToCutOutPreview() {
        // The permissions are granted before the activity is built, so any permission check it
        // makes reports them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        val activity = first()
        activity.findViewById<View>(R.id.imgcreate).performClick()
        waitFor("the chooser") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // Action and request code are compared as one pair, so a failure shows both values.
        assertEquals(Intent.ACTION_CHOOSER to 1245, chooser.intent.action to chooser.requestCode)
        shadowOf(activity).receiveResult(chooser.intent, RESULT_OK, Intent().setData(photo()))
        cropBack(activity)
        waitFor("the preview") {
            // generateSequence pops started activities until none is left, so intents started
            // before the preview are skipped rather than failing the check.
            generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == EmojiPreviewActivity::class.java.name }
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val cut = BitmapFactory.decodeFile(MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH"))
        assertEquals(160 to 200, cut.width to cut.height)
        // The corners lie outside the disc and must come back fully transparent. Points inside it
        // must be opaque, with a low red channel that matches the disc's red of 40 rather than the
        // background's 235.
        val alphas = listOf(0 to 0, 159 to 0, 0 to 199, 159 to 199, 80 to 100, 60 to 80).map { Color.alpha(cut.getPixel(it.first, it.second)) }
        assertEquals(listOf(0, 0, 0, 0, 255, 255), alphas)
        assertTrue(Color.red(cut.getPixel(80, 100)) < 100)
        // server.requests is read while holding its lock.
        waitFor("removeMask") { synchronized(server.requests) { "POST /removeMask" in server.requests } }
    }

    @Test
    fun serverDownToastsTryAgain() {
        // With the backend stopped, the upload after cropping cannot connect.
        server.stop()
        val activity = first()
        // The test starts the crop itself, so the result reaches the activity under the crop
        // request code and the chooser step is skipped.
        CropImage.activity(photo()).start(activity)
        cropBack(activity)
        toast("Something went wrong ! Try Again !")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun uploadRefusedOrAnsweredWithSuccessFalseToasts() {
        // Each pass covers one failure: an HTTP 500 with no body, or a 200 whose JSON reports
        // success false.
        for ((status, json) in listOf(500 to "", 200 to """{"success":false,"message":"userfile is no image"}""")) {
            // Port 0 lets the system pick a free port, which is read back below through
            // address.port.
            val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            refusing.createContext("/") {
                it.requestBody.readBytes()
                // A length of -1 tells HttpServer to send no body. The JSON is ASCII, so its
                // character count equals its byte count.
                it.sendResponseHeaders(status, if (json.isEmpty()) -1 else json.length.toLong())
                it.responseBody.use { out -> out.write(json.toByteArray()) }
            }
            refusing.start()
            // This overrides the URL that StubServerTest set before the test, so the app calls
            // this server instead.
            System.setProperty("backend.url", "http://127.0.0.1:${refusing.address.port}/")
            try {
                val activity = first()
                CropImage.activity(photo()).start(activity)
                cropBack(activity)
                // For success false, the expected toast is the reply as JSON with a userId of 0
                // added, so it is not the raw response body.
                toast(if (json.isEmpty()) "Something went wrong ! Try Again !" else """{"success":false,"userId":0,"message":"userfile is no image"}""")
                assertFalse(ShadowDialog.getLatestDialog().isShowing)
            } finally {
                // stop(0) closes at once, so the next pass can start a new server of its own.
                refusing.stop(0)
            }
        }
    }
}
