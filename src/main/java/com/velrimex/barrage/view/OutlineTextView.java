/*
 * Draws a rounded grey outline over an ordinary text view and breaks the outline at the top and
 * bottom centre to fit two small captions set by setTopText and setBottomText. onDraw lets the
 * text view draw first, then builds the outline in an offscreen layer, erases the caption gaps
 * from that layer only, and draws the captions after restoring it. Each setter invalidates so the
 * new caption shows at once.
 */
package com.velrimex.barrage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.SizeUtils;

public class OutlineTextView extends AppCompatTextView {
    public OutlineTextView(Context context) {
        super(context);
        initPaint();
    }
    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }
    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }
    private Paint paint;
    private float strokeWidth;
    private void initPaint(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        strokeWidth = SizeUtils.dp2px(1);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(SizeUtils.sp2px(10));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 保存图层，圆角遮盖层
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        paint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;

        // 绘制圆角矩形
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        // The top edge sits half a caption height down so the line passes through the middle of
        // the top caption, and the bottom edge sits half a caption height above the bottom.
        canvas.drawRoundRect(new RectF(strokeWidth, fontMetrics.ascent - fontMetrics.top + fontHeight / 2 + strokeWidth, getWidth() - strokeWidth, getHeight() - fontHeight / 2), SizeUtils.dp2px(15), SizeUtils.dp2px(15), paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        // 使用 DST_OUT 模式擦除文字背后的边框
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // The erased gap is the caption width plus SizeUtils.dp2px(5) on each side.
        if(!TextUtils.isEmpty(topText)){
            canvas.drawRect(getWidth() / 2 - paint.measureText(topText) / 2 - SizeUtils.dp2px(5), 0, getWidth() / 2 + paint.measureText(topText) / 2 + SizeUtils.dp2px(5), fontHeight, paint);
        }
        if(!TextUtils.isEmpty(bottomText)){
            canvas.drawRect(getWidth() / 2 - paint.measureText(bottomText) / 2 - SizeUtils.dp2px(5), getHeight() - fontHeight, getWidth() / 2 + paint.measureText(bottomText) / 2 + SizeUtils.dp2px(5), getHeight(), paint);
        }

        // 恢复图层
        canvas.restoreToCount(sc);
        paint.setXfermode(null);
        // Captions use the black fill paint left from the erase step; the top baseline sits at the
        // caption height, and the bottom one is raised by fontMetrics.bottom so descenders stay
        // inside the view.
        if(!TextUtils.isEmpty(topText)){
            canvas.drawText(topText, getWidth() / 2, fontHeight, paint);
        }
        if(!TextUtils.isEmpty(bottomText)){
            canvas.drawText(bottomText, getWidth() / 2, getHeight() - fontMetrics.bottom, paint);
        }
    }

    private String bottomText;
    private String topText;

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setTopText(String topText) {
        this.topText = topText;
        invalidate();
    }
}
