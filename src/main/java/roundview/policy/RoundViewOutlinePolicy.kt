/*
 * Rounds corners through the view's outline instead of drawing on the canvas. endClip installs the
 * outline shape and beginClip turns on clipping to it.
 */
package roundview.policy

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider

class RoundViewOutlinePolicy(view: View, context: Context, attrs: AttributeSet?,
                             styleable: IntArray, index: Int) : BaseRoundViewPolicy(view, context, attrs, styleable, index) {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun beginClip(canvas: Canvas?) {
        view.clipToOutline = true
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun endClip(canvas: Canvas?) {
        // The provider reads the view's current width, height and radius whenever the outline is
        // requested, not when it is installed.
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, this@RoundViewOutlinePolicy.view.width,
                                     this@RoundViewOutlinePolicy.view.height, radius)
            }
        }
    }

    /**
     * Nothing is needed here, because the outline provider reads the view's size itself.
     */
    override fun onLayout(left: Int, top: Int, right: Int, bottom: Int) {

    }

}
