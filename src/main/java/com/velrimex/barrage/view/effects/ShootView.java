/*
 * Animates a volley of hearts. play fixes the origin, and for each heart an angle, distance and
 * colour, using the effect current at that moment. onDraw then moves every heart outward along an
 * eased curve, grows it from half to full size and fades it linearly. It keeps posting frames
 * until duration has passed. setConfig only swaps the HeartEffect, so a volley in flight keeps its
 * own directions and colours and picks up the new size, alpha and duration on its next frame.
 */
package com.velrimex.barrage.view.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.bean.HeartEffect;

import java.util.Random;

import accessibility.BarrageHelper;
import accessibility.ColorUtils;
import app.animation.CubicEasing;
import app.animation.Easing;
import app.tiles.TileLoader;

/**
 * Effect view "爱心发射特效" of EffectWindow: shoots loveNum hearts (HeartEffect) upwards from the
 * rect's centre plus the offsets. They fly out and fade within duration ms. setConfig(json) sets the
 * HeartEffect, play(rect, tile) shoots a new volley.
 */
public class ShootView extends View implements TileLoader {
    /**
     * A colour setting equal to this value means each heart gets its own random RGB colour.
     */
    private static final int RANDOM_COLOR = 1000000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private final Random random = new Random();
    private final Easing easing = new CubicEasing();
    private HeartEffect effect = BarrageHelper.defaultHeartEffect();
    private float originX, originY;
    // Per heart: flight direction (radians), flight distance (px) and colour.
    private double[] angles = new double[0];
    private float[] distances = new float[0];
    private int[] colors = new int[0];
    private long startTime;
    private boolean playing;

    public ShootView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void setConfig(String configJson) {
        HeartEffect config = TextUtils.isEmpty(configJson) ? null : JSON.parseObject(configJson, HeartEffect.class);
        effect = config != null ? config : BarrageHelper.defaultHeartEffect();
    }

    @Override
    public void play(Rect bounds, String tileKey) {
        originX = bounds.centerX() + effect.getxOffset();
        originY = bounds.centerY() + effect.getyOffset();
        // A negative loveNum gives an empty volley instead of a negative array size.
        int count = Math.max(effect.getLoveNum(), 0);
        float density = getResources().getDisplayMetrics().density;
        angles = new double[count];
        distances = new float[count];
        colors = new int[count];
        for (int i = 0; i < count; i++) {
            // Upward fan from 150° to 30° above the horizontal.
            angles[i] = Math.toRadians(-150 + random.nextInt(121));
            // 60 to 159 dp, converted to pixels.
            distances[i] = (60 + random.nextInt(100)) * density;
            colors[i] = effect.getColor() == RANDOM_COLOR ? ColorUtils.randomRgbColor(random) : effect.getColor();
        }
        startTime = SystemClock.uptimeMillis();
        playing = true;
        invalidate();
    }

    @Override
    public void release() {
        // The arrays are kept; only the drawing stops.
        playing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!playing) return;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        int duration = effect.getDuration();
        // This check comes before the alpha division, so a duration of 0 or less ends the effect
        // at once instead of dividing by zero.
        if (elapsed >= duration) {
            playing = false;
            return;
        }
        float size = effect.getLoveSize() * getResources().getDisplayMetrics().density;
        // Distance eases out from 0 to 1; the alpha falls linearly to 0 at the end.
        float progress = (float) easing.easeOut(elapsed, 0, 1, duration);
        // Example: alpha 255, duration 1000 and elapsed 250 give 255 x 0.75 = 191.
        int alpha = (int) (effect.getAlpha() * (1 - elapsed / (float) duration));
        for (int i = 0; i < angles.length; i++) {
            float x = originX + (float) Math.cos(angles[i]) * distances[i] * progress;
            float y = originY + (float) Math.sin(angles[i]) * distances[i] * progress;
            paint.setColor(colors[i]);
            paint.setAlpha(alpha);
            // The width goes from half of loveSize dp at the start to the full size when progress
            // reaches 1.
            drawHeart(canvas, x, y, size * (0.5f + progress / 2));
        }
        postInvalidateOnAnimation();
    }

    /**
     * A heart of the given width centred on (cx, cy).
     */
    private void drawHeart(Canvas canvas, float cx, float cy, float width) {
        // The shape runs from the bottom tip at cy + 0.9w through the dip at cy - 0.4w, with the
        // left and right curves mirrored. One Path is reset and reused, so drawing allocates
        // nothing per heart.
        float w = width / 2;
        heart.reset();
        heart.moveTo(cx, cy + w * 0.9f);
        heart.cubicTo(cx - w * 1.3f, cy + w * 0.1f, cx - w * 0.9f, cy - w * 1.1f, cx, cy - w * 0.4f);
        heart.cubicTo(cx + w * 0.9f, cy - w * 1.1f, cx + w * 1.3f, cy + w * 0.1f, cx, cy + w * 0.9f);
        heart.close();
        canvas.drawPath(heart, paint);
    }
}
