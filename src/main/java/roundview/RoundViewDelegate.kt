/*
 * Chooses a rounded-corner strategy once, at construction, and forwards clip, layout and radius
 * calls to it. The styleable and index identify the radius attribute that the policy reads.
 */
package roundview

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.View

import roundview.policy.RoundViewOutlinePolicy
import roundview.policy.RoundViewPathPolicy
import roundview.policy.RoundViewPolicy

class RoundViewDelegate(view: View, context: Context, attrs: AttributeSet?, styleable: IntArray, index: Int) {

    private lateinit var generalRoundViewPolicy: RoundViewPolicy

    init {
        initPolicy(view, context, attrs, styleable, index)
    }

    private fun initPolicy(view: View, context: Context, attrs: AttributeSet?, styleable: IntArray, index: Int) {
        // On Lollipop and later, view outlines do the clipping; older versions mask with a drawn
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            generalRoundViewPolicy = RoundViewOutlinePolicy(view, context, attrs, styleable, index)
        } else {
            generalRoundViewPolicy = RoundViewPathPolicy(view, context, attrs, styleable, index)
        }
    }

    /**
     * Pair this with endClip around the view's drawing: the path policy saves a layer here that
     * endClip restores.
     */
    fun beginClip(canvas: Canvas?) {
        generalRoundViewPolicy.beginClip(canvas)
    }

    fun endClip(canvas: Canvas?) {
        generalRoundViewPolicy.endClip(canvas)
    }

    /**
     * The changed flag is not passed on; the policy receives the bounds every time.
     */
    fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        generalRoundViewPolicy.onLayout(left, top, right, bottom)
    }

    fun setRadius(radius: Float) {
        generalRoundViewPolicy.setRadius(radius)
    }
}
