package roundview.policy

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class RoundViewPathPolicy(view: View, context: Context, attrs: AttributeSet?,
                          styleable: IntArray, index: Int) : BaseRoundViewPolicy(view, context, attrs, styleable, index) {

    private lateinit var mRectF: RectF
    private lateinit var mPaint: Paint
    private lateinit var mPath: Path

    init {
        initPaintAndPath()
    }

    private fun initPaintAndPath() {
        mRectF = RectF()
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        // DST_OUT with an inverse-filled path clears the destination pixels outside the rounded
        // rect, so drawing it masks everything outside it.
        mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        mPath = Path()
        mPath.fillType = Path.FillType.INVERSE_WINDING
    }

    private fun updatePath() {
        mPath.reset()
        mPath.addRoundRect(mRectF, radius, radius, Path.Direction.CW)
    }

    override fun beginClip(canvas: Canvas?) {
        // Saves an offscreen layer for endClip to restore, so the two calls must be paired.
        canvas?.saveLayer(null, null)
    }

    override fun endClip(canvas: Canvas?) {
        // The mask is drawn after the content so it clips what is already there. The path stays
        // empty until onLayout or setRadius builds it.
        canvas?.drawPath(mPath, mPaint)
        canvas?.restore()
    }

    override fun setRadius(radius: Float) {
        // Rebuilds the path so the new radius applies at the next endClip.
        super.setRadius(radius)
        updatePath()
    }

    override fun onLayout(left: Int, top: Int, right: Int, bottom: Int) {
        // Uses the view's own size rather than the passed bounds, since clipping happens in
        // view-local coordinates.
        mRectF.set(0f, 0f, view.width.toFloat(), view.height.toFloat())
        updatePath()
    }
}
