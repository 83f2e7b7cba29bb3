/*
 * An image view whose setOnTouchListenerCustom hands any OnTouchListener, such as
 * MultiTouchListener, unchanged to setOnTouchListener.
 */
package com.myproject.imagescale

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The cut-out on the preview: an image the user moves, zooms and rotates through its touch listener. */
class CollageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    fun setOnTouchListenerCustom(listener: OnTouchListener) {
        setOnTouchListener(listener)
    }
}
