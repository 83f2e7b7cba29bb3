/*
 * Draws the frame's whole view tree through a Canvas onto a fresh ARGB_8888 bitmap, so areas where
 * nothing is drawn stay transparent.
 */
package com.belrovio.other

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

/** The frame the picture is composed in; createBitmap gives what it shows, at its size. */
class CustomFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun createBitmap(): Bitmap {
        // Call this only after layout, because Bitmap.createBitmap rejects a zero width or height.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }
}
