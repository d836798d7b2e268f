package barrage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * Loads images whose model string starts with "oss://".
 */
public class OssModelLoader implements ModelLoader<String, InputStream> {

    @Nullable
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull String s, int width, int height,
                                    @NonNull Options options) {
        // The requested width, height and options are ignored. Two requests with the same string
        // share a cache key.
        return new ModelLoader.LoadData<>(new ObjectKey(s), new OssDataFetcher(s));
    }

    @Override
    public boolean handles(@NonNull String s) {
        return s.startsWith("oss://");
    }
}
