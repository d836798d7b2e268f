// Stand-in for DanmakuFlameMaster's AndroidDisplayer: the paints items are drawn with, their style and the top margin.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Paint;
import android.text.TextPaint;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class AndroidDisplayer {
    public static final int DANMAKU_STYLE_SHADOW = 1;
    public static final int DANMAKU_STYLE_STROKEN = 2;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int marginTop;
    private int style;
    private float styleValue;
    private boolean bold;

    public int getAllMarginTop() {
        return marginTop;
    }

    void setAllMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    /** The stroke width or shadow radius of the current style. */
    public float getStrokeWidth() {
        return styleValue;
    }

    void setDanmakuStyle(int style, float value) {
        this.style = style;
        this.styleValue = value;
    }

    void setFakeBoldText(boolean bold) {
        this.bold = bold;
    }

    /** The fill paint for an item, with the shadow when the style is shadow. */
    public TextPaint getPaint(BaseDanmaku danmaku) {
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(danmaku.textSize);
        textPaint.setColor(danmaku.textColor);
        textPaint.setFakeBoldText(bold);
        if (style == DANMAKU_STYLE_SHADOW && danmaku.textShadowColor != 0 && styleValue > 0) {
            textPaint.setShadowLayer(styleValue, 0, 0, danmaku.textShadowColor);
        } else {
            textPaint.clearShadowLayer();
        }
        return textPaint;
    }

    /** The outline paint for an item, or null when its style draws no stroke. */
    public TextPaint getStrokePaint(BaseDanmaku danmaku) {
        if (style != DANMAKU_STYLE_STROKEN || danmaku.textShadowColor == 0 || styleValue <= 0) {
            return null;
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(styleValue);
        strokePaint.setTextSize(danmaku.textSize);
        strokePaint.setColor(danmaku.textShadowColor);
        strokePaint.setFakeBoldText(bold);
        return strokePaint;
    }
}
