/*
 * Base for rounded-corner policies. It reads the corner radius from attributes once at
 * construction and keeps later values.
 */
package roundview.policy

import android.content.Context
import android.util.AttributeSet
import android.view.View

import dimens.DimenUtils

abstract class BaseRoundViewPolicy(val view: View, context: Context, attrs: AttributeSet?,
                                   styleable: IntArray, index: Int) : RoundViewPolicy {
    var radius = 0f
        private set

    init {
        readAttributes(context, attrs, styleable, index)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?, styleable: IntArray, index: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, styleable)
        // Falls back to 4dp when the attribute at index is absent. The typed array is recycled
        // right after the read.
        radius = typedArray.getDimension(index, DimenUtils.dpToPx(context, 4f))
        typedArray.recycle()
    }

    /**
     * Subclasses may override this to rebuild shapes. updateRadius only stores the value.
     */
    override fun setRadius(radius: Float) {
        updateRadius(radius)
    }

    fun updateRadius(radius: Float) {
        this.radius = radius
    }
}
