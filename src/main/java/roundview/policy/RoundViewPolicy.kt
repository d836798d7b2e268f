/*
 * Defines the rounded-corner strategy; beginClip and endClip bracket a view's drawing.
 */
package roundview.policy

import android.graphics.Canvas

interface RoundViewPolicy {

    fun beginClip(canvas: Canvas?)

    fun endClip(canvas: Canvas?)

    fun setRadius(radius: Float)

    fun onLayout(left: Int, top: Int, right: Int, bottom: Int)

}
