/*
 * Glide bitmap transformation that scales the source to the requested output size, fills a rounded
 * rectangle inset by the margin, and outlines it in black when the margin is positive. The disk
 * cache key combines the class name with the margin and radius.
 */
package barrage;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.util.Util;

/**
 * Scales the source {@link Bitmap} to the output size and draws it with rounded corners,
 * inset by a margin that is outlined in black.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Only this string feeds hashCode.
     */
    private static final String ID = "x1.c";
    /**
     * The class name, encoded with Glide's key charset, starts every disk cache digest.
     */
    private static final byte[] ID_BYTES = RoundedCornersTransformation.class.getName().getBytes(Key.CHARSET);

    private int radius = 0;
    private int margin = 0;

    public RoundedCornersTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    public static Bitmap roundedCorners(@NonNull BitmapPool pool, Bitmap source, int outWidth, int outHeight, int cornerRadius, int cornerMargin) {
        if (source == null) return null;

        int width = source.getWidth();
        int height = source.getHeight();

        Matrix scaleMatrix = new Matrix();
        // scale the source to the output size
        scaleMatrix.setScale(outWidth * 1.0f / width, outHeight * 1.0f / height);

        // The output comes from the pool at the exact output size and is drawn over directly.
        Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(scaleMatrix);
        paint.setShader(shader);
        // Example: a 200 x 200 output with margin 10 fills the rectangle from 10,10 to 190,190.
        RectF rectangle = new RectF(cornerMargin, cornerMargin,
                outWidth - cornerMargin, outHeight - cornerMargin);
        canvas.drawRoundRect(rectangle, cornerRadius, cornerRadius, paint);

        if (cornerMargin > 0) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is as wide as the margin and centred on the rectangle edge, so half of it
            // covers the image edge and half covers the margin.
            paint.setStrokeWidth(cornerMargin);
            canvas.drawRoundRect(rectangle, cornerRadius, cornerRadius, paint);
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest digest) {
        // The digest holds the class name followed by margin and radius, each as 4 big-endian bytes.
        digest.update(ID_BYTES);
        digest.update(ByteBuffer.allocate(4).putInt(margin).array());
        digest.update(ByteBuffer.allocate(4).putInt(radius).array());
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth,
                        int outHeight) {
        return roundedCorners(pool, toTransform, outWidth, outHeight, radius, margin);
    }

    @Override
    public int hashCode() {
        int hashCode = ID.hashCode();
        return Util.hashCode(hashCode);
    }
}
