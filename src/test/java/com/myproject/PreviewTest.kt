/*
 * Robolectric tests of EmojiPreviewActivity and ShareActivity, plus several CommonMethods and
 * rounding helpers. The main test stores a cut-out under KEY_IMAGE_MASK_PATH, opens the preview
 * and walks through it in order. The steps are downloaded backgrounds (compared against the files
 * under stubs/www), picking, blur, saving, sharing, drag and pinch, edit, alpha, panel toggles and
 * a gallery background through CropImageActivity. Each step starts from the state the one before
 * left, so steps cannot be reordered freely. A second test covers failed downloads, with the
 * backend stopped.
 */
package com.myproject

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.MyApplication.Companion.round
import com.belrovio.R
import com.belrovio.other.MyPreference
import com.myapplication.common.CommonMethods
import com.myapplication.common.CommonMethods.Companion.saveBitmap
import com.myproject.activity.EmojiPreviewActivity
import com.myproject.activity.ShareActivity
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.Locale

/**
 * The qualifiers fix a 360x640 dp screen, so layout sizes and the pixel points checked below do
 * not depend on Robolectric's default device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PreviewTest : StubServerTest() {
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun dec(p: String) = File(p).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    /**
     * This returns null while the view shows nothing, or shows a drawable that is not a bitmap.
     */
    private fun bmp(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap
    private fun touch(v: View, action: Int, vararg p: Float) {
        // Pairs of floats become pointers with ids 0, 1 and so on, so two pairs make one
        // two-finger event.
        val props = Array(p.size / 2) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(p.size / 2) { MotionEvent.PointerCoords().apply { x = p[2 * it]; y = p[2 * it + 1] } }
        // For a POINTER_DOWN, the caller must already have shifted the pointer index into the
        // action.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.size / 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun previewEditsSavesAndShares() {
        val cut = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        cut.eraseColor(Color.TRANSPARENT)
        // The cut-out is a transparent 100x100 image with a red square over 30 to 69 on both axes,
        // so its centre is red and its edges are see-through.
        for (x in 30 until 70) for (y in 30 until 70) cut.setPixel(x, y, Color.RED)
        val cutFile = File(ctx.filesDir, "cut.png")
        cutFile.outputStream().use { cut.compress(Bitmap.CompressFormat.PNG, 100, it) }
        MyPreference.writeSharedPreferences("KEY_IMAGE_MASK_PATH", cutFile.path)
        val a = Robolectric.buildActivity(EmojiPreviewActivity::class.java).setup().get()
        val v = { id: Int -> a.findViewById<View>(id) }
        val front = v(R.id.ivFrontPhoto) as ImageView
        val bg = v(R.id.ivEmoji) as ImageView
        val frame = v(R.id.mainFrame)
        waitFor("cut-out") { front.drawable != null }
        // This waits until the frame is laid out at a height-to-width ratio of 1.5, within 0.02.
        waitFor("ratio") { frame.width > 0 && Math.abs(frame.height / frame.width.toFloat() - 1.5f) < 0.02f }
        // These are the s1080 background downloads the server logged, read while holding the
        // request list's lock.
        val s1080 = { synchronized(server.requests) { server.requests.filter { it.startsWith("GET /backgrounds/landscape/s1080/") } } }
        assertEquals(1, s1080().size)
        val first = dec("stubs/www" + s1080()[0].substringAfter(' '))
        waitFor("background") { bmp(bg)?.sameAs(first) == true }

        val strip = v(R.id.rvEmoji) as RecyclerView
        waitFor("strip") { strip.findViewHolderForAdapterPosition(2) != null }
        // Strip item 2 picks a downloaded background: a second s1080 request must follow, and the
        // shown image must change.
        strip.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor("picked background") { s1080().size == 2 && !bmp(bg)!!.sameAs(first) }
        val picked = dec("stubs/www" + s1080().last().substringAfter(' '))
        assertTrue(bmp(bg)!!.sameAs(picked))

        (v(R.id.seekbarBlur) as SeekBar).progress = 10
        // The blur lands asynchronously, so the test waits until the shown bitmap differs from the
        // picked one.
        waitFor("blur") { !bmp(bg)!!.sameAs(picked) }
        val blurred = bmp(bg)!!
        assertEquals(picked.getPixel(0, 0), blurred.getPixel(0, 0))
        assertNotEquals(picked.getPixel(180, 270), blurred.getPixel(180, 270))

        v(R.id.llSave).performClick()
        // The saved file is read right after the click, so saving must finish within it.
        val saved = File(MyPreference.getAppPrefString("KEY_SAVED_IMAGE"))
        val file = dec(saved.path)
        // The file must equal the frame's own rendering, with the red cut-out at its centre and
        // the blurred background at (0, 0).
        assertTrue(file.sameAs((frame as com.belrovio.other.CustomFrameLayout).createBitmap()))
        assertEquals(Color.RED, file.getPixel(file.width / 2, file.height / 2))
        assertEquals(blurred.getPixel(0, 0), file.getPixel(0, 0))

        val started = shadowOf(a).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, started.component!!.className)
        // ShareActivity is built from the intent the save started, so it receives what the preview
        // passed on.
        val share = Robolectric.buildActivity(ShareActivity::class.java, started).setup().get()
        val shown = share.findViewById<ImageView>(R.id.ivSaved)
        waitFor("saved image") { bmp(shown) != null }
        assertEquals(Color.RED, bmp(shown)!!.let { it.getPixel(it.width / 2, it.height / 2) })
        share.findViewById<View>(R.id.tvShare).performClick()
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        touch(front, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(front, MotionEvent.ACTION_MOVE, 130f, 90f)
        // The drag from (100, 100) to (130, 90) must move the cut-out by (30, -10).
        assertEquals(30f to -10f, front.translationX to front.translationY)
        // Pointer index 1 is shifted into the action so the second finger counts as going down.
        touch(front, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 200f, 100f)
        touch(front, MotionEvent.ACTION_MOVE, 100f, 100f, 100f, 300f)
        // The two fingers move from 100 px apart side by side to 200 px apart one above the other.
        // The span doubles and the line between them turns from 0° to 90°, so scale must be 2 and
        // rotation 90.
        assertEquals(2f to 90f, front.scaleX to front.rotation)

        v(R.id.ivEdit).performClick()
        // An OK result with an empty intent must leave KEY_IMAGE_MASK_PATH as it was.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(cutFile.path, MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH"))

        (v(R.id.seekbarAlpha) as SeekBar).progress = 40
        // Progress 40 must give alpha 0.4, so progress counts in hundredths.
        assertEquals(0.4f, bg.alpha, 1e-6f)

        val panels = listOf(R.id.rvEmoji, R.id.llBlurSeekBar, R.id.llAlphaSeekBar)
        // Here open is the index of the one panel expected visible, or -1 for none. A button
        // switches to its own panel, and clicking it again while that panel is open closes it.
        for ((button, open) in listOf(R.id.llBlur to 1, R.id.llAlpha to 2, R.id.llEmoji to 0, R.id.llEmoji to -1, R.id.llAlpha to 2, R.id.llAlpha to -1)) {
            v(button).performClick()
            assertEquals(panels.indices.map { it == open }, panels.map { v(it).visibility == View.VISIBLE })
        }
        strip.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        // Item 0 opens the gallery chooser with the same request code 1245 that FirstActivity
        // uses.
        assertEquals(Intent.ACTION_CHOOSER to 1245, pick.intent.action to pick.requestCode)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(cutFile)))
        val crop = shadowOf(a).nextStartedActivityForResult
        val cropped = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get())
        shadowOf(a).receiveResult(crop.intent, cropped.resultCode, cropped.resultIntent)
        // The chosen file is the 100x100 cut-out, so a width of 100 tells the user's own
        // background apart from the downloads.
        waitFor("own background") { bmp(bg)?.width == 100 }
        val own = bmp(bg)!!
        (v(R.id.seekbarBlur) as SeekBar).progress = 5
        // Blur must also apply to the user's own background and keep its width.
        waitFor("own background blurred") { bmp(bg)!!.let { it.width == 100 && !it.sameAs(own) } }
    }

    @Test
    fun failedBackgroundDownloadsCloseTheDialog() {
        server.stop()
        val a = Robolectric.buildActivity(EmojiPreviewActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        // With the backend stopped, the first download fails and must still dismiss the progress
        // dialog.
        waitFor("first background failed") { !dialog.isShowing }
        val strip = a.findViewById<RecyclerView>(R.id.rvEmoji)
        strip.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The same dialog instance shows again for the picked background, so the activity reuses
        // one dialog.
        assertTrue(dialog.isShowing)
        waitFor("picked background failed") { !dialog.isShowing }
    }

    @Test
    fun helpers() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            // Grouping must use commas even under the German locale, whose own grouping separator
            // is a dot. finally restores the default locale so later tests keep theirs.
            assertEquals("9,223,372,036,854,775,807", CommonMethods.getFormatedAmount(Long.MAX_VALUE))
            assertEquals("-1,000", CommonMethods.getFormatedAmount(-1000))
        } finally {
            Locale.setDefault(locale)
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val temp = File(FileUtil.getFolderName(".AutoEmoji"), "a/b")
        temp.mkdirs()
        File(temp, "x.png").writeText("x")
        val keep = File(Environment.getExternalStorageDirectory(), "keep.txt").apply { writeText("k") }
        // With storage mounted, the whole .AutoEmoji folder, nested files included, must go, while
        // other files in external storage stay.
        CommonMethods.deleteTempFolder(ctx)
        assertFalse(File(Environment.getExternalStorageDirectory(), ".AutoEmoji").exists())
        assertTrue(keep.exists())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        val data = File(ctx.filesDir, "data.txt").apply { writeText("d") }
        // With storage removed, the app's files directory must be left alone.
        CommonMethods.deleteTempFolder(ctx)
        assertTrue(data.exists())

        val b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        b.setPixels(intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE, 0xFF123456.toInt()), 0, 3, 0, 0, 3, 2)
        val f = File(ctx.filesDir, "b.png").apply { writeBytes(ByteArray(50000)) }
        // The target already holds 50000 zero bytes. The result must decode to the same 3x2 pixels
        // and be shorter, so old bytes cannot remain after the new image.
        f.saveBitmap(b)
        assertTrue(dec(f.path).sameAs(b))
        assertTrue(f.length() < 50000)

        // round(n) keeps n decimals: 3.14159 gives 3.14, -2.71828 gives -2.718 and 1234.5678 gives
        // 1235.0. A delta of 0.0 demands exact doubles.
        assertEquals(3.14, 3.14159.round(2), 0.0)
        assertEquals(-2.718, (-2.71828).round(3), 0.0)
        assertEquals(1235.0, 1234.5678.round(0), 0.0)
    }
}
