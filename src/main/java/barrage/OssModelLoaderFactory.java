/*
 * Glide factory that supplies the OSS string loader for registration.
 */
package barrage;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class OssModelLoaderFactory implements ModelLoaderFactory<String, InputStream> {

    @NonNull
    @Override
    public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        // Each call creates a new stateless loader.
        return new OssModelLoader();
    }

    /**
     * Teardown has nothing to release, since the factory holds no state.
     */
    @Override
    public void teardown() {

    }
}
