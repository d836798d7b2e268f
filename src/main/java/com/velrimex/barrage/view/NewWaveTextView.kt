/*
 * Draws an animated wavy underline beneath every ClickableSpan in the text, on top of the normal
 * text rendering. onDraw shifts the canvas into the text area and calls drawSpans, which splits
 * each span into one segment per line with the Layout and passes each to drawWave. drawWave
 * strokes a long repeated curve in an offscreen layer, then erases what lies past the segment's
 * ends. The view posts itself as a Runnable that moves the shared offset a pixel per tick and
 * invalidates, so the wave scrolls. The single path and paint are shared and reset for every
 * segment.
 */
package com.velrimex.barrage.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.Layout
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.blankj.utilcode.util.SizeUtils

import kotlin.properties.Delegates

open class NewWaveTextView : AppCompatTextView, Runnable {
    private var path: Path by Delegates.notNull()
    private var paint: Paint by Delegates.notNull()
    /**
     * Index into the getSpans array of the span painted in the second color; setup sets it to -1,
     * so no span matches until setError is called.
     */
    private var errorIndex = 0

    /**
     * Horizontal phase shift in px. Because one wave period is waveLength wide, wrapping it back
     * to 0 after waveLength makes the scroll look continuous.
     */
    private var offset = 0.0f

    private var waveLength = 10


    /**
     * Called from each constructor. It configures the shared paint as a 2dp round-capped stroke,
     * and sets the period to 15dp in px.
     */
    private fun setup() {
        errorIndex = -1
        path = Path()
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = 0xFF9946FA.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = SizeUtils.dp2px(2.0f).toFloat()
        paint.strokeCap = Paint.Cap.ROUND

        path = Path()
        waveLength = SizeUtils.dp2px(15.0f)

        // Starts the loop. run() reposts itself every 30 ms until onWindowVisibilityChanged
        // removes the callback.
        this.post(this)
    }

    /**
     * Stops the loop while the window is hidden or the view is detached, and starts it again when
     * the window shows.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Removing first keeps at most one pending copy of this Runnable; two copies would each
        // advance offset and double the scroll speed.
        removeCallbacks(this)
        if (visibility == VISIBLE) {
            post(this)
        }
    }

    constructor(context: Context) : super(context) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setup()
    }

    /**
     * The loop runs while x <= right + 2*waveLength, so the curve still covers the whole segment
     * after it starts up to one period left of left. Each pass adds one period with control points
     * 3dp above, then below, a baseline 5dp under bottom. For example, with left=0, right=100 and
     * waveLength=30, passes run at x=0,30,...,150. The overshoot is then cut off.
     */
    fun drawWave(span: ClickableSpan,
                 canvas: Canvas,
                 left: Int,
                 top: Int,
                 right: Int,
                 bottom: Int) {
        path.reset()
        // The layer isolates the wave, so the DST_OUT rectangles below erase only the wave and not
        // the text already drawn.
        val layer = canvas.saveLayer(0f, 0f,
                                     width.toFloat(), height.toFloat(),
                                     null, Canvas.ALL_SAVE_FLAG)

        // These resets are needed because the previous call ended with FILL style, and the paint
        // is shared.
        paint.xfermode = null
        paint.style = Paint.Style.STROKE
        path.moveTo(left - offset, bottom + SizeUtils.dp2px(5.0f).toFloat())

        var x = left
        while (x <= (right + waveLength * 2)) {
            path.rQuadTo(
                (waveLength / 4).toFloat(), (-SizeUtils.dp2px(3.0f)).toFloat(),
                (waveLength / 2).toFloat(), 0.0f)
            path.rQuadTo(
                (waveLength / 4).toFloat(), SizeUtils.dp2px(3.0f).toFloat(),
                (waveLength / 2).toFloat(), 0.0f)
            x += waveLength
        }
        canvas.drawPath(path, paint)

        // DST_OUT clears the layer wherever these rectangles are drawn. This trims the wave to
        // [left, right] across the full view height.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        paint.style = Paint.Style.FILL
        canvas.drawRect((left - waveLength*2).toFloat(),
                        0.0f,
                        left.toFloat(),
                        height.toFloat(),
                        paint)
        canvas.drawRect(right.toFloat(),
                        0.0f,
                        (right + waveLength*3).toFloat(),
                        height.toFloat(),
                        paint)
        canvas.restoreToCount(layer)
        // The xfermode is cleared again so that later drawing with this paint does not erase.
        paint.xfermode = null
    }

    /**
     * Lifts the bottom of a non-last line by its added spacing so the wave sits under the glyphs,
     * not in the gap. For example, with multiplier 1.5, add 0 and a 30px line span, spacingAdd
     * becomes 30 - 30/1.5 = 10, so bottom moves up 10. A null layout throws on the !! dereference.
     */
    fun lineBottomOf(layout: Layout?, line: Int): Int {
        var bottom = layout!!.getLineBottom(line)
        val last = line == layout.lineCount - 1
        var spacingAdd = layout.spacingAdd
        val spacingMultiplier = layout.spacingMultiplier
        val isDefaultSpacing = spacingAdd == 0.0f && spacingMultiplier == 1.0f
        if (!isDefaultSpacing && !last) {
            // with a multiplier the extra spacing is derived from the line height
            if (spacingMultiplier.compareTo(1f) != 0) {
                val lineSpan = (layout.getLineTop(line + 1) - layout.getLineTop(line)).toFloat()
                spacingAdd = lineSpan - (lineSpan - spacingAdd) / spacingMultiplier
            }
            bottom = (bottom - spacingAdd).toInt()

        }
        if (line == layout.lineCount - 1) {
            bottom -= layout.bottomPadding
        }
        return bottom
    }

    /**
     * Only the first line carries the layout's top padding, so only its top is adjusted.
     */
    fun lineTopOf(layout: Layout, line: Int): Int {
        val top = layout.getLineTop(line)
        return if (line == 0) top - layout.topPadding else top
    }

    /**
     * Horizontal positions come from getPrimaryHorizontal. In right-to-left text the start offset
     * can lie right of the end, which is why every call orders its ends with min and max.
     */
    fun drawSpans(canvas: Canvas, spanned: Spanned, layout: Layout) {
        val spans = spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
        for ((index, span) in spans.withIndex()) {
            // The color is set for every span because the paint is shared; without the else
            // branch, the error color would carry over to later spans.
            if (index == errorIndex) {
                paint.color = 0xFFFF5722.toInt()
            } else {
                paint.color = 0xFF9946FA.toInt()
            }

            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)

            val startLine = layout.getLineForOffset(start)
            val endLine = layout.getLineForOffset(end)
            // Обработка случаев, когда начало или конец подчеркиваемого текста
            // абзацы в RTL
            val startPadding = layout.getParagraphDirection(startLine) * 0
            val endPadding = layout.getParagraphDirection(endLine) * -1 * 0
            val startLeft = (layout.getPrimaryHorizontal(start) + startPadding).toInt()
            val endRight = (layout.getPrimaryHorizontal(end) + endPadding).toInt()
            if (startLine == endLine) {
                drawWave(span, canvas,
                         Math.min(startLeft, endRight),
                         lineTopOf(layout, startLine),
                         Math.max(startLeft, endRight),
                         lineBottomOf(layout, startLine))
            } else {
                // Paragraph direction -1 means the first line's run ends at the line's left edge;
                // otherwise it ends at the right edge.
                val startRightDirection = layout.getParagraphDirection(startLine)
                var startRight = if (startRightDirection == -1) layout.getLineLeft(startLine) - startPadding
                else layout.getLineRight(startLine) + startPadding

                // That edge lies left of the start there, so the ends are ordered as above.
                drawWave(span, canvas,
                         Math.min(startLeft, startRight.toInt()),
                         lineTopOf(layout, startLine),
                         Math.max(startLeft, startRight.toInt()),
                         lineBottomOf(layout, startLine))

                // Middle lines are wholly inside the span, so each one gets a full-width wave from
                // line left to line right.
                for (lineIndex in startLine + 1 until endLine) {
                    drawWave(span, canvas,
                             layout.getLineLeft(lineIndex).toInt() + 0,
                             lineTopOf(layout, lineIndex),
                             layout.getLineRight(lineIndex).toInt() + 0,
                             lineBottomOf(layout, lineIndex))
                }
                // The last line's part begins at the paragraph's leading edge: the right edge when
                // the direction is -1, the left edge otherwise.
                val endLeftDirection = layout.getParagraphDirection(endLine)
                val endLeft = if (endLeftDirection == -1) layout.getLineRight(endLine) + endPadding
                else layout.getLineLeft(endLine) - 0.0f

                drawWave(span, canvas,
                         Math.min(endLeft.toInt(), endRight),
                         lineTopOf(layout, endLine),
                         Math.max(endLeft.toInt(), endRight),
                         lineBottomOf(layout, endLine))
            }
        }
    }

    /**
     * super draws the text first so the waves land on top. The translation matches Layout
     * coordinates, which start inside the padding. The finally block restores the canvas even if
     * drawing throws.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = text
        // layout is null until the view has been measured, and plain text has no spans to
        // underline.
        if (text is Spanned && layout != null) {
            val saveCount = canvas.save()
            canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
            try {
                drawSpans(canvas, text, layout)
            } finally {
                canvas.restoreToCount(saveCount)
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * With a 45px period, offset takes the values 0 to 45 before it wraps, so one cycle is 46
     * ticks, or about 1.4s.
     */
    override fun run() {
        offset += 1.0f
        if (offset > waveLength) {
            offset = 0.0f
        }
        invalidate()
        postDelayed(this, 30)
    }

    /**
     * This does not invalidate; the change shows on the next run() tick while the loop is active.
     */
    fun setError(errorIndex: Int) {
        this.errorIndex = errorIndex
    }
}
