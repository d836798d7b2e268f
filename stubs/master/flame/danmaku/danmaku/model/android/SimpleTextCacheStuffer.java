// Stand-in for DanmakuFlameMaster's SimpleTextCacheStuffer: draws an item's text, line by line, into a per-item cache.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import java.util.HashMap;
import java.util.Map;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class SimpleTextCacheStuffer extends BaseCacheStuffer {
    private final Map<BaseDanmaku, Bitmap> caches = new HashMap<>();

    private static float lineHeight(Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        float width = 0;
        float height = lineHeight(paint);
        if (danmaku.lines != null) {
            for (String line : danmaku.lines) {
                width = Math.max(width, line == null ? 0 : paint.measureText(line));
            }
            height *= danmaku.lines.length;
        } else if (danmaku.text != null) {
            width = paint.measureText(danmaku.text.toString());
        }
        danmaku.paintWidth = width + 2 * danmaku.padding;
        danmaku.paintHeight = height + 2 * danmaku.padding;
    }

    /** Plain text has no background. */
    public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
    }

    /** top is the baseline; a null lineText stands for the whole text. */
    public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top,
                           Paint paint) {
        String text = lineText != null ? lineText : danmaku.text == null ? null : danmaku.text.toString();
        if (text != null) {
            canvas.drawText(text, left, top, paint);
        }
    }

    /** top is the baseline; a null lineText stands for the whole text. */
    public void drawText(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top,
                         TextPaint paint, boolean fromWorkerThread) {
        String text = lineText != null ? lineText : danmaku.text == null ? null : danmaku.text.toString();
        if (text != null) {
            canvas.drawText(text, left, top, paint);
        }
    }

    @Override
    public void clearCache(BaseDanmaku danmaku) {
        Bitmap cache = caches.remove(danmaku);
        if (cache != null) {
            cache.recycle();
        }
    }

    @Override
    public void releaseResource(BaseDanmaku danmaku) {
        clearCache(danmaku);
        super.releaseResource(danmaku);
    }

    @Override
    public void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top,
                            boolean fromWorkerThread, AndroidDisplayer displayer, boolean useCache) {
        if (!useCache) {
            canvas.save();
            canvas.translate(left, top);
            drawItem(danmaku, canvas, displayer, fromWorkerThread);
            canvas.restore();
            return;
        }
        Bitmap cache = caches.get(danmaku);
        if (cache == null) {
            int width = (int) Math.ceil(danmaku.paintWidth);
            int height = (int) Math.ceil(danmaku.paintHeight);
            if (width <= 0 || height <= 0) {
                return;
            }
            cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawItem(danmaku, new Canvas(cache), displayer, fromWorkerThread);
            caches.put(danmaku, cache);
        }
        canvas.drawBitmap(cache, left, top, null);
    }

    /** Background, then each line's stroke and text, with the item's top left corner at (0, 0). */
    private void drawItem(BaseDanmaku danmaku, Canvas canvas, AndroidDisplayer displayer, boolean fromWorkerThread) {
        drawBackground(danmaku, canvas, 0, 0);
        String[] lines = danmaku.lines != null ? danmaku.lines : new String[]{null};
        for (int i = 0; i < lines.length; i++) {
            TextPaint paint = displayer.getPaint(danmaku);
            float baseline = danmaku.padding + i * lineHeight(paint) - paint.ascent();
            TextPaint stroke = displayer.getStrokePaint(danmaku);
            if (stroke != null) {
                drawStroke(danmaku, lines[i], canvas, danmaku.padding, baseline, stroke);
            }
            drawText(danmaku, lines[i], canvas, danmaku.padding, baseline, paint, fromWorkerThread);
        }
    }
}
