/*
 * Copies the bitmap's pixels into an int array and blurs them with a sliding running sum per
 * channel. Each round runs a row pass and then a column pass, moving the data between two arrays.
 * The result is built into a new bitmap, and the input bitmap is left as it was.
 */
package com.myproject

import android.content.Context
import android.graphics.Bitmap

/** Blurs in plain code on the pixels: three box blurs of the radius, across then down, approach a Gaussian. */
object BlurBuilder {

    fun blur(context: Context, image: Bitmap, radius: Float): Bitmap {
        val width = image.width
        val height = image.height
        val pixels = IntArray(width * height)
        image.getPixels(pixels, 0, width, 0, 0, width, height)
        // The radius is truncated and kept at least 1: 2.9 gives 2, and 0.4 gives 1.
        val r = radius.toInt().coerceAtLeast(1)
        // Rows blur from pixels into buffer and columns blur back into pixels, so each round ends
        // with the result in pixels.
        val buffer = IntArray(pixels.size)
        repeat(3) {
            boxBlur(pixels, buffer, width, height, r, 1, width)
            boxBlur(buffer, pixels, height, width, r, width, 1)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * One pass along lines of `length` pixels `step` apart, lines starting `lineStep` apart: each
     * pixel becomes the mean of the 2r + 1 pixels around it, the edge pixels standing in beyond.
     */
    private fun boxBlur(src: IntArray, dst: IntArray, length: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        val size = 2 * r + 1
        for (line in 0 until lines) {
            val start = line * lineStep
            val sums = IntArray(4)
            // Fills the window for the first pixel, clamping out-of-range indices to the edge: for
            // r = 2 it adds pixels 0, 0, 0, 1 and 2.
            for (i in -r..r) add(sums, src[start + i.coerceIn(0, length - 1) * step], 1)
            for (i in 0 until length) {
                dst[start + i * step] = sums.foldIndexed(0) { c, acc, sum -> acc or ((sum / size) shl (24 - 8 * c)) }
                // Slides the window one pixel on: the entering pixel is clamped to the last one
                // and the leaving pixel to the first.
                add(sums, src[start + (i + r + 1).coerceAtMost(length - 1) * step], 1)
                add(sums, src[start + (i - r).coerceAtLeast(0) * step], -1)
            }
        }
    }

    private fun add(sums: IntArray, color: Int, sign: Int) {
        for (c in 0..3) sums[c] += sign * (color ushr (24 - 8 * c) and 0xFF)
    }
}
