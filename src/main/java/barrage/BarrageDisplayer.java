/*
 * Measures and draws danmaku items using a per-item BarrageConfig stored in the item's tag. Each
 * entry point loads the config through BarrageHelper.loadBarrageConfig when the tag is still null.
 * measure enlarges the text size by the config paddings. drawBackground then picks a bubble, a
 * rounded background with icon, or an icon alone, sized to that measured box. drawText and
 * drawStroke move the text to the left padding and above the bottom padding. Spanned text is laid
 * out as a StaticLayout held softly in obj, which clearCache and releaseResource drop.
 */
package barrage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.blankj.utilcode.util.SizeUtils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.ninepatch.NinePatchChunk;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Random;

import accessibility.BarrageHelper;
import accessibility.ColorUtils;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.SimpleTextCacheStuffer;

/**
 * Measures and draws barrage items according to their {@link BarrageConfig}.
 * A colour value of 1000000 in the config stands for a random colour.
 */
public class BarrageDisplayer extends SimpleTextCacheStuffer {
    /**
     * Shared by drawIconBubble and drawIconOnly across all items; each call sets the anti-alias,
     * colour and alpha it relies on before drawing.
     */
    private final Paint paint = new Paint();

    /**
     * try-with-resources closes the content stream after decoding, including when decoding throws.
     */
    private static Bitmap decodeAndClose(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    private void drawBubble(BaseDanmaku danmaku, Canvas canvas, BarrageConfig config) {
        // With no bubble path, the built-in nine-patch is taken from the static memory cache under
        // "chat_bubble22", or decoded from resources when the cache has none.
        if (TextUtils.isEmpty(config.getBubblePath())) {
            //使用app内置的气泡背景
            NinePatchDrawable bgBorder = com.blankj.utilcode.util.CacheMemoryStaticUtils.get("chat_bubble22");
            if (bgBorder == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(MyApp.getInstance().getResources(),
                        R.drawable.chat_bubble22);
                bgBorder = NinePatchChunk.create9PatchDrawable(MyApp.getInstance(), bitmap, null);
            }
            if (bgBorder != null) {
                // Bounds cover the whole measured item, so the nine-patch stretches over
                // paintWidth by paintHeight, which already includes the config paddings added in
                // measure.
                bgBorder.setBounds(new Rect(0, 0, (int) danmaku.paintWidth, (int) danmaku.paintHeight));
                bgBorder.setAlpha(config.getAlpha());
                bgBorder.draw(canvas);
            }
        } else {
            try {
                NinePatchDrawable bgBorder = com.blankj.utilcode.util.CacheMemoryStaticUtils.get(config.getBubblePath());
                if (bgBorder == null) {
                    // A path starting with "/" is read as a file; any other string is parsed as a
                    // Uri and opened through the content resolver.
                    Bitmap bitmap = config.getBubblePath().startsWith("/") ?
                            BitmapFactory.decodeFile(config.getBubblePath()) :
                            decodeAndClose(MyApp.getInstance().getContentResolver().openInputStream(Uri.parse(config.getBubblePath())));
                    bgBorder = NinePatchChunk.create9PatchDrawable(MyApp.getInstance(), bitmap, null);
                }
                if (bgBorder != null) {
                    Rect imagePadding = new Rect();
                    bgBorder.getPadding(imagePadding);
                    bgBorder.setBounds(new Rect(0, 0, (int) danmaku.paintWidth, (int) danmaku.paintHeight));
                    bgBorder.setAlpha(config.getAlpha());
                    bgBorder.draw(canvas);
                }
            } catch (Exception e) {
                // Any failure to open, decode or draw the custom bubble leaves the background
                // empty; the text is still drawn by the later draw calls.
                e.printStackTrace();
            }
        }
    }

    private void drawIconBubble(BaseDanmaku danmaku, Canvas canvas, BarrageConfig config,
                                float left, float top) {
        paint.setAntiAlias(true);
        // A random background is chosen light or dark against the text colour, which is itself
        // random when the text colour is 1000000 too.
        if (config.getBgColor() == 1000000) {
            //随机获取
            Random random = new Random();
            if (config.getColor() == 1000000) {
                int randomColor = ColorUtils.randomRgbColor(random);
                if (ColorUtils.isDarkColor(randomColor)) {
                    paint.setColor(ColorUtils.randomLightColor(random));
                } else {
                    paint.setColor(ColorUtils.randomDarkColor(random));
                }
                // The text colour is stored on the item so the text drawn later matches the colour
                // the background was contrasted against.
                danmaku.textColor = randomColor;
            } else {
                if (ColorUtils.isDarkColor(config.getColor())) {
                    paint.setColor(ColorUtils.randomLightColor(random));
                } else {
                    paint.setColor(ColorUtils.randomDarkColor(random));
                }
                danmaku.textColor = config.getColor();
            }
        } else {
            //获取文字颜色
            if (config.getColor() == 1000000) {
                Random random = new Random();
                // With a fixed background and random text, the text gets a random light colour on
                // a dark background and a random dark colour otherwise.
                if (ColorUtils.isDarkColor(config.getBgColor())) {
                    danmaku.textColor = ColorUtils.randomLightColor(random);
                } else {
                    danmaku.textColor = ColorUtils.randomDarkColor(random);
                }
            } else {
                danmaku.textColor = config.getColor();
            }
            paint.setColor(config.getBgColor());
        }
        // Alpha is applied after setColor, because setColor also replaces the paint's alpha with
        // the colour's own.
        paint.setAlpha(config.getAlpha());
        //绘制背景
        //加上margin
        int margin = SizeUtils.dp2px(5);
        // The rectangle is inset vertically by a 5 dp margin. Radii of 1000 are far beyond half
        // the height, so both ends become fully rounded, pill-shaped.
        RectF rectF = new RectF(left, top + margin, left + danmaku.paintWidth,
                top + danmaku.paintHeight - margin);
        canvas.drawRoundRect(rectF, 1000, 1000, paint);
        //绘制图标 (tag 123 holds the icon's cache key)
        String headPath = (String) danmaku.getTag(123);
        if (!TextUtils.isEmpty(headPath)) {
            Bitmap headBitmap = com.blankj.utilcode.util.CacheMemoryStaticUtils.get(headPath);
            if (headBitmap != null && !headBitmap.isRecycled()) {
                // The cast applies to the height before scaling. Example: paintHeight 60 with a 15
                // px margin gives a 30 px rect; iconScale 80 gives 30 * 80 / 100 + 1 = 25 px
                // square.
                int height = (int) rectF.height() * config.getIconScale() / 100 + 1;
                headBitmap = Bitmap.createScaledBitmap(headBitmap, height, height, true);
                // 1000000 takes the icon colour from com.blankj.utilcode.util.ColorUtils.getRandomColor(false) instead of the configured one.
                int currentIconColor = config.getIconColor() == 1000000
                        ? com.blankj.utilcode.util.ColorUtils.getRandomColor(false)
                        : config.getIconColor();
                headBitmap = BarrageHelper.toCircleBitmap(headBitmap, currentIconColor, false);
                // A null circle bitmap clears the icon key from tag 123 and stops without drawing
                // the icon.
                if (headBitmap == null) {
                    //null，那么需要清楚掉脏数据
                    danmaku.setTag(123, null);
                    return;
                }
                // The icon is drawn fully opaque whatever alpha the background used.
                paint.setAlpha(255);
                // Direction 0 puts the icon at the left edge plus iconPadding; any other value
                // puts it one rect-height in from the right edge. Both centre it vertically inside
                // the inset rect.
                if (config.getDirection() == 0) {
                    canvas.drawBitmap(headBitmap, left + config.getIconPadding(),
                            top + SizeUtils.dp2px(5) + (rectF.height() - height) / 2, paint);
                } else {
                    canvas.drawBitmap(headBitmap,
                            rectF.right - rectF.height() - config.getIconPadding(),
                            top + SizeUtils.dp2px(5) + (rectF.height() - height) / 2, paint);
                }
            }
        }
        // The key is cleared after every draw, so a later background draw of this item finds no
        // icon unless tag 123 is set again.
        danmaku.setTag(123, null);
    }

    /**
     * Same icon scaling and placement as drawIconBubble, but no background is drawn and the paint
     * colour is left unchanged.
     */
    private void drawIconOnly(BaseDanmaku danmaku, Canvas canvas, BarrageConfig config,
                              float left, float top) {
        paint.setAntiAlias(true);
        //图标模式
        int margin = SizeUtils.dp2px(5);
        RectF rectF = new RectF(left, top + margin, left + danmaku.paintWidth,
                top + danmaku.paintHeight - margin);

        //绘制图标 (tag 123 holds the icon's cache key)
        String headPath = (String) danmaku.getTag(123);
        if (!TextUtils.isEmpty(headPath)) {
            Bitmap headBitmap = com.blankj.utilcode.util.CacheMemoryStaticUtils.get(headPath);
            if (headBitmap != null && !headBitmap.isRecycled()) {
                int height = (int) rectF.height() * config.getIconScale() / 100 + 1;
                headBitmap = Bitmap.createScaledBitmap(headBitmap, height, height, true);
                int currentIconColor = config.getIconColor() == 1000000
                        ? com.blankj.utilcode.util.ColorUtils.getRandomColor(false)
                        : config.getIconColor();
                headBitmap = BarrageHelper.toCircleBitmap(headBitmap, currentIconColor, false);
                if (headBitmap == null) {
                    //null，那么需要清楚掉脏数据
                    danmaku.setTag(123, null);
                    return;
                }
                paint.setAlpha(255);
                if (config.getDirection() == 0) {
                    canvas.drawBitmap(headBitmap, left + config.getIconPadding(),
                            top + SizeUtils.dp2px(5) + (rectF.height() - height) / 2, paint);
                } else {
                    canvas.drawBitmap(headBitmap,
                            rectF.right - rectF.height() - config.getIconPadding(),
                            top + SizeUtils.dp2px(5) + (rectF.height() - height) / 2, paint);
                }
            }
        }
        danmaku.setTag(123, null);
    }

    @Override
    public void clearCache(BaseDanmaku danmaku) {
        super.clearCache(danmaku);
        // obj holds a SoftReference only after the Spanned branch of measure or drawText. Clearing
        // it makes the next drawText rebuild the layout.
        if (danmaku.obj instanceof SoftReference) {
            final SoftReference<StaticLayout> reference = (SoftReference<StaticLayout>) (danmaku.obj);
            reference.clear();
        }
    }

    /**
     * Spanned text is laid out as one StaticLayout at its full desired width. The layout is kept
     * softly in obj for drawText to reuse.
     */
    @Override
    public void measure(BaseDanmaku danmaku, TextPaint paint, boolean fromWorkerThread) {
        // Spanned text gets no config padding. Its size is exactly the layout's: width is the
        // ceiling of the desired width, height is the total height of all lines.
        if (danmaku.text instanceof Spanned) {
            final StaticLayout staticLayout =
                    new StaticLayout(danmaku.text,
                            paint,
                            (int) Math.ceil(StaticLayout.getDesiredWidth(danmaku.text, paint)),
                            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            danmaku.paintWidth = staticLayout.getWidth();
            danmaku.paintHeight = staticLayout.getHeight();
            danmaku.obj = new SoftReference<StaticLayout>(staticLayout);
        } else {
            super.measure(danmaku, paint, fromWorkerThread);
            // Plain text loads its config here if no earlier call has.
            if (danmaku.tag == null) {
                danmaku.tag = BarrageHelper.loadBarrageConfig();
            }
            if (danmaku.tag instanceof BarrageConfig) {
                BarrageConfig config = (BarrageConfig) danmaku.tag;
                // Example: a 100 x 40 text with left and right padding 10 and top and bottom
                // padding 5 measures 120 x 50.
                danmaku.paintHeight = danmaku.paintHeight + config.getTopPadding() + config.getBottomPadding();
                danmaku.paintWidth = danmaku.paintWidth + config.getRightPadding() + config.getLeftPadding();
            }
        }
    }

    @Override
    public void releaseResource(BaseDanmaku danmaku) {
        // The soft layout is cleared before the parent releases its own resources.
        clearCache(danmaku);
        super.releaseResource(danmaku);
    }

    @Override
    public void drawBackground(BaseDanmaku danmaku, Canvas canvas, float left, float top) {
        if (danmaku.tag == null) {
            danmaku.tag = BarrageHelper.loadBarrageConfig();
        }
        if (danmaku.tag instanceof BarrageConfig) {
            BarrageConfig config = (BarrageConfig) danmaku.tag;
            // 0: bubble, 1: rounded background with icon, 2: icon only
            switch (config.getStyleType()) {
                case 0:
                    drawBubble(danmaku, canvas, config);
                    break;
                case 1:
                    drawIconBubble(danmaku, canvas, config, left, top);
                    break;
                case 2:
                    // Style 2 draws the icon only when iconPadding is nonzero. Style values other
                    // than 0, 1 and 2 draw no background.
                    if (config.getIconPadding() != 0) {
                        drawIconOnly(danmaku, canvas, config, left, top);
                    }
                    break;
            }
        }
    }

    @Override
    public void drawStroke(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top,
                  Paint paint) {
        if (danmaku.tag == null) {
            danmaku.tag = BarrageHelper.loadBarrageConfig();
        }
        if (danmaku.tag instanceof BarrageConfig) {
            BarrageConfig config = (BarrageConfig) danmaku.tag;
            // The passed position is replaced. Text starts at the left padding, and the y is
            // paintHeight minus bottom padding: 45 for a 50 px item with bottom padding 5.
            left = config.getLeftPadding();
            top = danmaku.paintHeight - config.getBottomPadding();
            paint.setAlpha(config.getAlpha());
        }
        super.drawStroke(danmaku, lineText, canvas, left, top, paint);
    }

    @Override
    public void drawText(BaseDanmaku danmaku, String lineText, Canvas canvas, float left, float top,
                  TextPaint paint, boolean fromWorkerThread) {
        if (danmaku.tag == null) {
            danmaku.tag = BarrageHelper.loadBarrageConfig();
        }
        if (danmaku.tag instanceof BarrageConfig) {
            BarrageConfig config = (BarrageConfig) danmaku.tag;
            left = config.getLeftPadding();
            top = danmaku.paintHeight - config.getBottomPadding();
            // Only style 2 applies the config alpha to the text paint here.
            if (config.getStyleType() == 2) {
                paint.setAlpha(config.getAlpha());
            }
            // 1: bold, 2: italic, 3: bold italic, otherwise normal
            switch (config.getTextStyle()) {
                // Every case sets both bold and skew, so nothing left on the paint by an earlier
                // call carries over.
                case 1:
                    paint.setFakeBoldText(true);
                    paint.setTextSkewX(0);
                    break;
                case 2:
                    paint.setTextSkewX(-0.3f);
                    paint.setFakeBoldText(false);
                    break;
                case 3:
                    paint.setFakeBoldText(true);
                    paint.setTextSkewX(-0.3f);
                    break;
                default:
                    paint.setFakeBoldText(false);
                    paint.setTextSkewX(0);
                    break;
            }
        } else {
            // Without a config, the text gets a fixed opaque colour and bold.
            paint.setColor(0xFFFF5722);
            paint.setFakeBoldText(true);
        }
        // A null obj means the item was measured as plain text, so the parent draws the line.
        if (danmaku.obj == null) {
            super.drawText(danmaku, lineText, canvas, left, top, paint, fromWorkerThread);
            return;
        }
        final SoftReference<StaticLayout> reference = (SoftReference<StaticLayout>) (danmaku.obj);
        StaticLayout staticLayout = reference.get();
        // Bit 1 of requestFlags asks for a new size and bit 2 for a new layout of the text. A
        // layout collected by the soft reference is rebuilt too.
        final boolean reMeasureForSize = (danmaku.requestFlags & 1) != 0;
        final boolean reMeasureForText =
                (danmaku.requestFlags & 2) != 0;
        if (reMeasureForText || staticLayout == null) {
            if (reMeasureForText) {
                danmaku.requestFlags &= ~2;
            }
            final CharSequence text = danmaku.text;
            // Flag 2 is already cleared, so a null text draws nothing and is not retried for that
            // flag.
            if (text == null) {
                return;
            }
            // A size request measures at the desired width and updates paintWidth and paintHeight.
            // Otherwise the layout is wrapped to the existing paintWidth.
            if (reMeasureForSize) {
                staticLayout = new StaticLayout(text, paint,
                        (int) Math.ceil(StaticLayout.getDesiredWidth(danmaku.text, paint)),
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                danmaku.paintWidth = staticLayout.getWidth();
                danmaku.paintHeight = staticLayout.getHeight();
                danmaku.requestFlags &= ~1;
            } else {
                staticLayout = new StaticLayout(text, paint, (int) danmaku.paintWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            }
            danmaku.obj = new SoftReference<StaticLayout>(staticLayout);
        }
        // render
        final boolean needRestore = left != 0 && top != 0;
        if (needRestore) {
            canvas.save();
            canvas.translate(left, top + paint.ascent());
        }
        staticLayout.draw(canvas);
        if (needRestore) {
            canvas.restore();
        }
    }
}
