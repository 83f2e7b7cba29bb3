/*
 * Changes the view's own translation, scale and rotation properties. ACTION_DOWN and
 * ACTION_POINTER_UP set the drag anchor. The second finger's ACTION_POINTER_DOWN records the
 * pinch's starting distance, angle, scale and rotation, and each ACTION_MOVE then applies either a
 * drag or a pinch measured from that start.
 */
package com.myproject.imagescale

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * One finger drags the view; two fingers zoom it by the change of their distance and rotate it by
 * the change of their angle. Points are taken in the parent's coordinates, which do not move with
 * the view.
 */
class MultiTouchListener : View.OnTouchListener {

    private var last = PointF()
    private var startDistance = 0f
    private var startAngle = 0f
    private var startScale = 1f
    private var startRotation = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> last = point(view, event, 0)
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                val a = point(view, event, 0)
                val b = point(view, event, 1)
                startDistance = hypot(b.x - a.x, b.y - a.y)
                startAngle = angle(a, b)
                startScale = view.scaleX
                // Pinches are measured from these starting values, not step by step, so no error
                // builds up: a distance going from 100 to 150 pixels, with a starting scale of 2,
                // gives 3.
                startRotation = view.rotation
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount >= 2 && startDistance > 0f) {
                val a = point(view, event, 0)
                val b = point(view, event, 1)
                val scale = startScale * hypot(b.x - a.x, b.y - a.y) / startDistance
                view.scaleX = scale
                view.scaleY = scale
                // The angle can jump by 360 when the fingers' line crosses the ±180° direction,
                // but a rotation that differs by a whole turn looks the same.
                view.rotation = startRotation + angle(a, b) - startAngle
            } else if (event.pointerCount == 1) {
                val p = point(view, event, 0)
                view.translationX += p.x - last.x
                view.translationY += p.y - last.y
                last = p
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Ends the pinch and moves the anchor to the finger that stays, so a drag that
                // goes on does not jump.
                startDistance = 0f
                last = point(view, event, if (event.actionIndex == 0) 1 else 0)
            }
        }
        return true
    }

    private fun point(view: View, event: MotionEvent, index: Int): PointF {
        val p = floatArrayOf(event.getX(index), event.getY(index))
        // Event coordinates are local to the transformed view. The view's matrix maps them to
        // positions relative to its layout origin, and adding left and top gives the parent's
        // coordinates.
        view.matrix.mapPoints(p)
        return PointF(p[0] + view.left, p[1] + view.top)
    }

    private fun angle(a: PointF, b: PointF) = Math.toDegrees(atan2(b.y - a.y, b.x - a.x).toDouble()).toFloat()
}
