/*
 * Glide bitmap transformation that cuts the largest centred circle from the source and strokes a
 * border of the configured colour inside its edge. The border width is given in dp and scaled by
 * the system display density. The requested output size is not used.
 */
package barrage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Crops a bitmap to a centered circle and draws a border around it.
 */
public class CircleCropTransformation extends BitmapTransformation {

    private float strokeWidth;
    private Paint borderPaint;

    public CircleCropTransformation(Context context, int borderWidth, int borderColor) {
        // Example: a borderWidth of 2 at density 3 gives a 6 px stroke.
        strokeWidth = Resources.getSystem().getDisplayMetrics().density * borderWidth;
        borderPaint = new Paint();
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
    }

    private Bitmap cropCircle(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // Example: a 200 x 300 source with a 6 px stroke gives size 197, x offset 1 and y offset
        // 51.
        int size = (int) (Math.min(source.getWidth(), source.getHeight()) - (strokeWidth / 2));

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // A pooled bitmap is reused when available; a new ARGB_8888 bitmap is created only when
        // the pool returns null.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        // The shader clamps the squared crop, and the filled circle of radius size/2 masks it to a
        // disc.
        canvas.drawCircle(r, r, r, paint);

        if (borderPaint != null) {
            // The radius is reduced by half the stroke width, so the stroke's outer edge meets the
            // bitmap edge.
            canvas.drawCircle(r, r, r - strokeWidth / 2, borderPaint);
        }

        return result;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return cropCircle(pool, toTransform);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
