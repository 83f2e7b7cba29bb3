/*
 * Edits a photo's pixel array behind a fitted, movable view. Touches pass through the inverse of
 * imageMatrix into image pixels. Brush strokes and flood-filled magic regions either clear pixels
 * or copy them back from original, and update then pushes the array into the shown bitmap. Every
 * change first saves the whole array on the undo stack, and mirroring flips original too, so the
 * two arrays stay aligned index for index.
 */
package com.myproject.eraser.selffie.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.myapplication.common.CommonMethods.Companion.saveBitmap
import com.myproject.FileUtil
import com.myproject.activity.EraserActivity
import java.io.File
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

/**
 * The eraser's canvas: shows the photo fitted in the view and changes its pixels by hand. Erase
 * and unerase brush strokes, magic erase and restore of a connected region of near colours,
 * mirror, move and zoom, and undo and redo of every change.
 */
class HoverView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    companion object {
        const val ERASE_MODE = 0
        const val UNERASE_MODE = 1
        const val MAGIC_MODE = 2
        const val MAGIC_MODE_RESTORE = 3
        const val MOVING_MODE = 4
    }

    /** The pixels at one step of the editing, and whether the photo was mirrored then. */
    private class State(val pixels: IntArray, val mirrored: Boolean)

    var mode = ERASE_MODE
        private set
    /**
     * Null until init. Until then nothing is drawn, mirrorImage returns at once, and touches get
     * View's default handling.
     */
    private var bitmap: Bitmap? = null
    private var imageWidth = 0
    private var imageHeight = 0
    /**
     * The size that init was given; fit uses it only while the view has no width or height of its
     * own.
     */
    private var fitWidth = 0
    private var fitHeight = 0
    private var pixels = IntArray(0)
    /** The photo as loaded, the source of unerase and magic restore; mirrored with the image. */
    private var original = IntArray(0)
    /**
     * Whether pixels and original are flipped against the loaded photo. Each State carries this
     * flag so restore can flip original to match.
     */
    private var mirrored = false
    private val undoStates = ArrayList<State>()
    private val redoStates = ArrayList<State>()
    /**
     * Maps image pixels to view pixels: fit sets it, move changes it, and toImage inverts it.
     */
    private val imageMatrix = Matrix()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var eraseOffset = 20
    private var magicThreshold = 0
    /** The last magic tap in image pixels, and the state before it, for a re-run at a new threshold. */
    private var magicX = -1
    private var magicY = -1
    private var magicBase: State? = null
    private var lastX = 0f
    private var lastY = 0f
    /**
     * The fingers' distance at the last two-finger event. A value of 0 means there has been no
     * pinch since the last down, which is the only time a single finger may drag.
     */
    private var lastDistance = 0f

    /**
     * Shows the bitmap fitted in the view, or in the given size before the view is laid out. The
     * two ratios and the bottom bar's height are not needed for the fit.
     */
    fun init(image: Bitmap, viewWidth: Int, viewHeight: Int, widthRatio: Int, heightRatio: Int, bottombarHeight: Int) {
        imageWidth = image.width
        imageHeight = image.height
        // The pixels are read out of the given bitmap. original is a separate copy that erasing
        // and magic never write to.
        pixels = IntArray(imageWidth * imageHeight)
        image.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight)
        original = pixels.copyOf()
        bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        fitWidth = viewWidth
        fitHeight = viewHeight
        fit()
        update()
    }

    private fun fit() {
        val w = if (width > 0) width else fitWidth
        val h = if (height > 0) height else fitHeight
        // Skips while a size is unknown: an image width of 0 would divide by zero, and a view size
        // of 0 would give a scale of 0.
        if (imageWidth == 0 || w == 0 || h == 0) return
        // Fits the whole image and centres it. A 2000 × 1000 photo in a 1080 × 1920 view gets
        // scale 0.54, shows as 1080 × 540, and is moved 690 down.
        val scale = minOf(w.toFloat() / imageWidth, h.toFloat() / imageHeight)
        imageMatrix.setScale(scale, scale)
        imageMatrix.postTranslate((w - imageWidth * scale) / 2, (h - imageHeight * scale) / 2)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fit()
    }

    /** The brush radius in the view's pixels. */
    fun setEraseOffset(offset: Int) {
        eraseOffset = max(offset, 1)
    }

    /** The magic wand's tolerance, 0 to 100: the largest channel difference as a share of 255. */
    fun setMagicThreshold(threshold: Int) {
        magicThreshold = threshold
    }

    fun switchMode(newMode: Int) {
        mode = newMode
        magicBase = null
    }

    fun invalidateView() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, imageMatrix, paint) }
    }

    /** Shows the pixels and lets the screen's undo and redo buttons follow the change. */
    private fun update() {
        bitmap?.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight)
        invalidate()
        (context as? EraserActivity)?.run { updateUndoButton(); updateRedoButton() }
    }

    /** Keeps the present state for undo before a change; a new change drops what could be redone. */
    private fun remember() {
        undoStates.add(State(pixels.copyOf(), mirrored))
        redoStates.clear()
        magicBase = null
    }

    private fun restore(from: ArrayList<State>, to: ArrayList<State>) {
        if (from.isEmpty()) return
        // The live array is handed over without a copy, because pixels is replaced on the next
        // lines.
        to.add(State(pixels, mirrored))
        val state = from.removeAt(from.size - 1)
        pixels = state.pixels
        // Brings original back to the orientation of the restored pixels. After a mirror and then
        // an undo, the state holds false while mirrored is true, so original is flipped back. The
        // stored pixels are already in their own orientation.
        if (state.mirrored != mirrored) flip(original)
        mirrored = state.mirrored
        magicBase = null
        update()
    }

    fun undo() = restore(undoStates, redoStates)

    fun redo() = restore(redoStates, undoStates)

    fun checkUndoEnable() = undoStates.isNotEmpty()

    fun checkRedoEnable() = redoStates.isNotEmpty()

    fun mirrorImage() {
        if (bitmap == null) return
        remember()
        flip(pixels)
        // Flipping original as well keeps unerase and magic reading the pixel at the same index.
        flip(original)
        mirrored = !mirrored
        update()
    }

    private fun flip(image: IntArray) {
        for (y in 0 until imageHeight) {
            val row = y * imageWidth
            for (x in 0 until imageWidth / 2) {
                val t = image[row + x]
                image[row + x] = image[row + imageWidth - 1 - x]
                image[row + imageWidth - 1 - x] = t
            }
        }
    }

    fun magicEraseBitmap() = rerunMagic(false)

    fun magicRestoreBitmap() = rerunMagic(true)

    /** Replaces the last magic pass by one at the present threshold. */
    private fun rerunMagic(restore: Boolean) {
        // magicBase is set only by a magic tap and is cleared by remember, restore and switchMode,
        // so without a fresh tap this call does nothing.
        val base = magicBase ?: return
        // Starts again from the state before the tap, so the new threshold replaces the old pass.
        // The tap's undo entry still holds that state, so one undo removes any number of reruns.
        pixels = base.pixels.copyOf()
        magic(magicX, magicY, restore)
    }

    /**
     * Clears, or brings back from the original, the region connected to (x, y) whose original
     * colours are within the threshold of the colour there.
     */
    private fun magic(x: Int, y: Int, restore: Boolean) {
        // Compared against the original colour, so a region that is already cleared still matches
        // by what it showed before.
        val target = original[y * imageWidth + x]
        // Integer arithmetic: a threshold of 50 gives 12750 / 100 = 127.
        val tolerance = magicThreshold * 255 / 100
        val seen = BooleanArray(pixels.size)
        // Uses an explicit stack, not recursion, so a region of millions of pixels cannot overflow
        // the call stack.
        val stack = ArrayList<Int>()
        stack.add(y * imageWidth + x)
        seen[y * imageWidth + x] = true
        while (stack.isNotEmpty()) {
            val i = stack.removeAt(stack.size - 1)
            pixels[i] = if (restore) original[i] else Color.TRANSPARENT
            val px = i % imageWidth
            val py = i / imageWidth
            for ((nx, ny) in arrayOf(px - 1 to py, px + 1 to py, px to py - 1, px to py + 1)) {
                val n = ny * imageWidth + nx
                // For an off-image neighbour, n lands in another row or outside the array, so the
                // range checks come before seen[n] is read.
                if (nx in 0 until imageWidth && ny in 0 until imageHeight && !seen[n] && near(original[n], target, tolerance)) {
                    seen[n] = true
                    stack.add(n)
                }
            }
        }
        update()
    }

    /**
     * Every channel, alpha included, must be within the tolerance: at 127, a red of 200 against 80
     * passes on a difference of 120.
     */
    private fun near(a: Int, b: Int, tolerance: Int) =
        abs(Color.red(a) - Color.red(b)) <= tolerance && abs(Color.green(a) - Color.green(b)) <= tolerance &&
                abs(Color.blue(a) - Color.blue(b)) <= tolerance && abs(Color.alpha(a) - Color.alpha(b)) <= tolerance

    /** Erases, or unerases from the original, the pixels whose centres are within the brush of the segment between two image points. */
    private fun brush(x0: Float, y0: Float, x1: Float, y1: Float, restore: Boolean) {
        // The brush radius in image pixels: 20 view pixels at scale 0.54 give about 37.
        val r = eraseOffset / imageMatrix.mapRadius(1f)
        val dx = x1 - x0
        val dy = y1 - y0
        val length2 = dx * dx + dy * dy
        for (y in max(0, (minOf(y0, y1) - r).toInt())..minOf(imageHeight - 1, (maxOf(y0, y1) + r).toInt())) {
            for (x in max(0, (minOf(x0, x1) - r).toInt())..minOf(imageWidth - 1, (maxOf(x0, x1) + r).toInt())) {
                val cx = x + 0.5f
                val cy = y + 0.5f
                // t is the pixel centre's projection onto the segment, clamped to its ends. On a
                // single tap the segment has no length, t is 0, and the brush covers a disc around
                // the point.
                val t = if (length2 == 0f) 0f else (((cx - x0) * dx + (cy - y0) * dy) / length2).coerceIn(0f, 1f)
                if (hypot(cx - (x0 + t * dx), cy - (y0 + t * dy)) <= r) {
                    val i = y * imageWidth + x
                    pixels[i] = if (restore) original[i] else Color.TRANSPARENT
                }
            }
        }
        update()
    }

    private fun toImage(x: Float, y: Float): FloatArray {
        val point = floatArrayOf(x, y)
        val inverse = Matrix()
        imageMatrix.invert(inverse)
        inverse.mapPoints(point)
        return point
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return super.onTouchEvent(event)
        val x = event.getX(0)
        val y = event.getY(0)
        when (mode) {
            ERASE_MODE, UNERASE_MODE -> {
                // On ACTION_DOWN, from holds the end of the last gesture, so the down brushes only
                // at its own point.
                val from = toImage(lastX, lastY)
                val to = toImage(x, y)
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Takes one undo entry per stroke, at the down, so a whole stroke undoes
                        // at once.
                        remember()
                        brush(to[0], to[1], to[0], to[1], mode == UNERASE_MODE)
                    }
                    MotionEvent.ACTION_MOVE -> brush(from[0], from[1], to[0], to[1], mode == UNERASE_MODE)
                }
            }
            MAGIC_MODE, MAGIC_MODE_RESTORE -> if (event.actionMasked == MotionEvent.ACTION_UP) {
                val point = toImage(x, y)
                val px = point[0].toInt()
                val py = point[1].toInt()
                if (px in 0 until imageWidth && py in 0 until imageHeight) {
                    remember()
                    magicBase = State(pixels.copyOf(), mirrored)
                    magicX = px
                    magicY = py
                    magic(px, py, mode == MAGIC_MODE_RESTORE)
                }
            }
            MOVING_MODE -> move(event)
        }
        lastX = x
        lastY = y
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    /** One finger drags the image; two fingers zoom it about their middle. */
    private fun move(event: MotionEvent) {
        if (event.pointerCount >= 2) {
            val distance = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))
            if (event.actionMasked == MotionEvent.ACTION_MOVE && lastDistance > 0f) {
                // Scales by the ratio of the two distances about the fingers' midpoint: going from
                // 200 to 220 pixels zooms by 1.1.
                imageMatrix.postScale(
                    distance / lastDistance, distance / lastDistance,
                    (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2
                )
            }
            lastDistance = distance
        } else {
            // After a pinch, lastDistance stays nonzero, so the finger left down cannot jump the
            // image until a new down resets it.
            if (event.actionMasked == MotionEvent.ACTION_MOVE && lastDistance == 0f) {
                imageMatrix.postTranslate(event.getX(0) - lastX, event.getY(0) - lastY)
            }
            if (event.actionMasked == MotionEvent.ACTION_DOWN) lastDistance = 0f
        }
        invalidate()
    }

    /** Writes the image with its transparency as a PNG in the temp folder and returns its path. */
    fun save(): String {
        val file = File(FileUtil.getFolderName(".AutoEmoji"), "erased_${System.currentTimeMillis()}.png")
        file.saveBitmap(Bitmap.createBitmap(pixels, imageWidth, imageHeight, Bitmap.Config.ARGB_8888))
        return file.absolutePath
    }
}
