/*
 * Draws one GIF, or a still bitmap when decoding fails, on its own canvas. setConfig parses the
 * JSON, or falls back to the default effect, and decodes the file only when the path changes or
 * nothing is loaded. play records the centre rect and the start time. Each onDraw works out the
 * elapsed time, ends the run when the stop condition is met, and otherwise scales, places and
 * draws the frame. It then asks for the next frame, so frames keep coming until the run ends.
 */
package com.velrimex.barrage.view.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.R;
import com.velrimex.barrage.bean.GifEffect;

import accessibility.BarrageHelper;
import app.tiles.TileLoader;

/**
 * Effect view of EffectWindow: plays a GIF (GifEffect) centred on the given rect's centre plus the
 * offsets. setConfig(json) sets the GifEffect, play(rect, tile) plays it once more at the rect.
 * Without a gifPath, or when the file can't be decoded as a GIF, the app icon is shown still.
 */
public class GifView extends View implements TileLoader {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private GifEffect effect = BarrageHelper.defaultGifEffect();
    private String loadedPath;
    private Movie movie;
    private Bitmap still;
    private Rect point;
    private long startTime;
    private boolean playing;

    public GifView(Context context) {
        super(context);
    }

    @Override
    public void setConfig(String configJson) {
        GifEffect config = TextUtils.isEmpty(configJson) ? null : JSON.parseObject(configJson, GifEffect.class);
        effect = config != null ? config : BarrageHelper.defaultGifEffect();
        // A null path becomes "", so the equals check below works and "no path" is remembered like
        // any other path.
        String path = effect.getGifPath() == null ? "" : effect.getGifPath();
        // After release has cleared everything, the same path is decoded again.
        if (!path.equals(loadedPath) || (movie == null && still == null)) {
            loadedPath = path;
            movie = TextUtils.isEmpty(path) ? null : Movie.decodeFile(path);
            still = null;
            // A Movie with no size counts as undecodable. Failing that, the file is tried as a
            // bitmap, then the launcher icon, so still is set whenever movie is null.
            if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                movie = null;
                if (!TextUtils.isEmpty(path)) still = BitmapFactory.decodeFile(path);
                if (still == null) still = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
        }
        // Alpha is applied on every call, even when the file is not reloaded.
        paint.setAlpha(effect.getAlpha());
    }

    @Override
    public void play(Rect bounds, String tileKey) {
        point = new Rect(bounds);
        startTime = SystemClock.uptimeMillis();
        playing = true;
        invalidate();
    }

    @Override
    public void release() {
        playing = false;
        movie = null;
        still = null;
        // Clearing loadedPath makes the next setConfig decode again.
        loadedPath = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!playing || point == null) return;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // playSpeed 50 is normal speed (the settings show it as playSpeed / 50 times).
        float speed = effect.getPlaySpeed() > 0 ? effect.getPlaySpeed() / 50f : 1f;
        // Example: playSpeed 100 gives speed 2, so 500 ms of real time shows 1000 ms of the GIF.
        long gifTime = (long) (elapsed * speed);
        int movieDuration = movie != null ? movie.duration() : 0;
        // Play-once ends with the GIF's own length; otherwise (and for a still image) the duration ends it.
        boolean once = effect.isOnePlay() && movieDuration > 0;
        // Example: a play-once GIF 800 ms long stops once gifTime reaches 800. The returning frame
        // draws nothing and posts no further frame, so the effect disappears.
        if (once ? gifTime >= movieDuration : elapsed >= effect.getDuration()) {
            playing = false;
            return;
        }
        int width = movie != null ? movie.width() : still.getWidth();
        int height = movie != null ? movie.height() : still.getHeight();
        // imageSize is the longer side in pixels.
        float scale = effect.getImageSize() > 0 ? effect.getImageSize() / (float) Math.max(width, height) : 1f;
        float left = point.centerX() + effect.getxOffset() - width * scale / 2;
        float top = point.centerY() + effect.getyOffset() - height * scale / 2;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        if (movie != null) {
            // The modulo loops the GIF when the stop condition is the duration.
            movie.setTime(movieDuration > 0 ? (int) (gifTime % movieDuration) : 0);
            movie.draw(canvas, 0, 0, paint);
        } else {
            canvas.drawBitmap(still, 0, 0, paint);
        }
        canvas.restore();
        postInvalidateOnAnimation();
    }
}
