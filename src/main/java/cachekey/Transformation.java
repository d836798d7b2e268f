package cachekey;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

/**
 * Transforms a loaded resource.
 *
 * @param <T> The type of {@link Resource} that will be transformed.
 */
public interface Transformation<T> extends Key {
    /**
     * Returns the transformed resource.
     *
     * @param context   Any context.
     * @param resource  The original {@link Resource} to be transformed.
     * @param outWidth  The requested width.
     * @param outHeight The requested height.
     */
    @NonNull
    Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth, int outHeight);
}
