/*
 * Glide encoder for resources that also reports an encode strategy chosen from a set of Options.
 */
package cachekey;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.engine.Resource;

public interface EncodeStrategyProvider<T> extends Encoder<Resource<T>> {
    @NonNull
    EncodeStrategy getEncodeStrategy(@NonNull Options options);
}
