/*
 * Robolectric tests of EraserActivity's editing tools on a 40x40 image: brush erase and restore,
 * the magic tool and its threshold, mirroring, backdrop colours, the back prompt and undo/redo.
 * start writes the image as a PNG, stores its path under KEY_IMAGE_PATH, then waits for
 * mHoverView. touch maps image coordinates onto that view. px presses next and decodes the PNG the
 * activity returns, so every check reads pixels of the edited image.
 */
package com.myproject

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import com.belrovio.R
import com.belrovio.other.MyPreference
import com.bumptech.glide.Glide
import com.myproject.activity.EraserActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EraserTest {
    val W = 40
    val RED = Color.RED
    val GREY = 0xFFF0F0F0.toInt()
    // White ground, grey rows 30+, red square x 4..15, y 8..19
    val src = IntArray(W * W) {
        // Pixels are stored row-major, with index y * W + x. This is the layout that getPixels
        // fills in px and that at() reads.
        val x = it % W; val y = it / W
        if (x in 4..15 && y in 8..19) RED else if (y >= 30) GREY else Color.WHITE
    }
    lateinit var a: EraserActivity
    lateinit var v: View

    fun start() {
        val f = File(FileUtil.getFolderName(".AutoEmoji"), "in.png")
        f.outputStream().use { Bitmap.createBitmap(src, W, W, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        MyPreference.writeSharedPreferences("KEY_IMAGE_PATH", f.path)
        a = Robolectric.buildActivity(EraserActivity::class.java).setup().get()
        // mHoverView only appears once the image has loaded, so touches must wait for it.
        waitFor("image") { a.mHoverView != null }
        v = a.mHoverView!!
    }

    /**
     * This is the view pixels per image pixel, taking the image as fitted to the view's shorter
     * side. For a 400x600 view it gives 400 / 40 = 10.
     */
    fun s() = minOf(v.width, v.height) / W.toFloat()

    // Image points (x, y, ...) to DOWN, MOVEs, UP in view coordinates
    fun touch(vararg p: Float) {
        val s = s()
        for (k in p.indices step 2) {
            // Points come in pairs. The first pair is DOWN, the last is UP and any pairs between
            // are MOVEs, so a gesture needs at least two pairs to end with an UP.
            val act = if (k == 0) MotionEvent.ACTION_DOWN else if (k == p.size - 2) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // Each image point is scaled by s and shifted by half the spare width or height. With
            // a 400x600 view and s of 10, image point (1, 14.5) maps to (10, 100 + 145 = 245).
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, (v.width - W * s) / 2 + p[k] * s, (v.height - W * s) / 2 + p[k + 1] * s, 0))
        }
    }

    fun click(id: Int) = a.findViewById<View>(id).performClick()

    fun px(): IntArray {
        click(R.id.nextButton)
        // Pressing next must set RESULT_OK and put the saved file's path in imagePath.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val b = File(shadowOf(a).resultIntent.getStringExtra("imagePath")!!).readBytes()
        // Bytes 1 to 3 of any PNG file spell PNG, so this checks the format before decoding.
        assertEquals("PNG", String(b, 1, 3))
        return IntArray(W * W).also { BitmapFactory.decodeByteArray(b, 0, b.size).getPixels(it, 0, W, 0, 0, W, W) }
    }

    fun IntArray.at(x: Int, y: Int) = this[y * W + x]

    // Checked before px(): the next click refreshes both buttons
    fun buttons(undo: Boolean, redo: Boolean) {
        assertEquals(undo, a.findViewById<View>(R.id.undoButton).isEnabled)
        assertEquals(redo, a.findViewById<View>(R.id.redoButton).isEnabled)
    }

    /**
     * Glide.tearDown drops Glide's singleton, so no loaded state carries over to the next test.
     */
    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun brushUndoRedo() {
        start()
        buttons(false, false)
        // The brush size is set in view pixels, worth four image pixels; with s of 10 that is 40.
        a.findViewById<SeekBar>(R.id.seekerasesize).progress = (4 * s()).toInt()
        // The stroke runs along row 14.5 from x 1 to x 30, and its end point is repeated so the
        // last pair becomes the UP. A band around that row clears in the red square and on the
        // white beyond it, while rows 8 and 19 and the unstroked point (36, 14) keep their
        // colours.
        touch(1f, 14.5f, 30f, 14.5f, 30f, 14.5f)
        buttons(true, false)
        var p = px()
        assertEquals(0, p.at(10, 11)); assertEquals(0, p.at(25, 18))
        assertEquals(RED, p.at(10, 8)); assertEquals(RED, p.at(10, 19)); assertEquals(Color.WHITE, p.at(36, 14))
        // In restore mode, a stroke over x 5 to 12 brings back the red at (10, 11), while (25,
        // 18), outside that stroke, stays erased.
        click(R.id.unerase_sub_button)
        touch(5f, 14.5f, 12f, 14.5f, 12f, 14.5f)
        buttons(true, false)
        p = px()
        assertEquals(RED, p.at(10, 11)); assertEquals(0, p.at(25, 18))
        // Each undo steps back one stroke. Two undos reach the untouched source, where undo is
        // disabled and redo enabled, and two redos bring both strokes back.
        click(R.id.undoButton)
        buttons(true, true)
        assertEquals(0, px().at(10, 11))
        click(R.id.undoButton)
        buttons(false, true)
        assertArrayEquals(src, px())
        click(R.id.redoButton)
        click(R.id.redoButton)
        buttons(true, false)
        assertEquals(RED, px().at(10, 11))
    }

    @Test
    fun magic() {
        start()
        click(R.id.magicButton)
        // A magic tap on the white at (30.5, 4.5) clears the white ground. At the default
        // threshold, the red square and the pale grey rows are kept.
        touch(30.5f, 4.5f, 30.5f, 4.5f)
        buttons(true, false)
        var p = px()
        assertEquals(0, p.at(0, 0)); assertEquals(RED, p.at(10, 12)); assertEquals(GREY, p.at(10, 35))
        val bar = a.findViewById<SeekBar>(R.id.magic_seekbar)
        bar.progress = 10
        // Setting progress in code ends no drag, so the stop-tracking callback is called by hand.
        // At progress 10, the grey 0xF0F0F0 also clears while red stays.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        p = px()
        assertEquals(0, p.at(0, 0)); assertEquals(RED, p.at(10, 12)); assertEquals(0, p.at(10, 35))
        click(R.id.undoButton)
        // After one undo the source is back and undo is disabled, so the threshold change replaced
        // the magic step instead of adding one.
        buttons(false, true)
        assertArrayEquals(src, px())
        click(R.id.redoButton)
        click(R.id.magic_restore_button)
        // A restore tap at the same point brings the white back, while the grey at (10, 35) stays
        // cleared.
        touch(30.5f, 4.5f, 30.5f, 4.5f)
        p = px()
        assertEquals(Color.WHITE, p.at(0, 0)); assertEquals(0, p.at(10, 35))
    }

    @Test
    fun mirrorNextBackColour() {
        start()
        val main = a.findViewById<View>(R.id.mainLayout)
        // The colour button cycles the backdrop through white, black and then the bg drawable.
        click(R.id.colorButton)
        assertEquals(Color.WHITE, (main.background as ColorDrawable).color)
        click(R.id.colorButton)
        assertEquals(Color.BLACK, (main.background as ColorDrawable).color)
        click(R.id.colorButton)
        assertEquals(R.drawable.bg, shadowOf(main.background).createdFromResId)
        a.onBackPressed()
        // Back asks for confirmation instead of finishing the activity.
        assertEquals("Discard editing?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(a.isFinishing)
        click(R.id.positionButton)
        // In position mode a drag adds no undo step, and the exported pixels still equal the
        // source.
        touch(10f, 10f, 20f, 25f, 20f, 25f)
        buttons(false, false)
        assertArrayEquals(src, px())
        // For the horizontal mirror, index i has row i / W and column i % W, and column x takes
        // source column W - 1 - x.
        val flipped = IntArray(W * W) { src[it / W * W + W - 1 - it % W] }
        click(R.id.mirrorButton)
        buttons(true, false)
        assertArrayEquals(flipped, px())
        click(R.id.undoButton)
        assertArrayEquals(src, px())
        click(R.id.redoButton)
        assertArrayEquals(flipped, px())
    }

    @Test
    fun toolsWhileNoImageIsLoaded() {
        // The path names no existing file, so mHoverView is never awaited here. The tools, the
        // threshold callback and undo must then run with no image and leave both buttons disabled.
        MyPreference.writeSharedPreferences("KEY_IMAGE_PATH", "missing.png")
        a = Robolectric.buildActivity(EraserActivity::class.java).setup().get()
        click(R.id.magicButton)
        val bar = a.findViewById<SeekBar>(R.id.magic_seekbar)
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        click(R.id.undoButton)
        buttons(false, false)
    }
}
