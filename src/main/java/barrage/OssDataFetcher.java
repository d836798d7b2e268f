package barrage;

import androidx.annotation.NonNull;

import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.velrimex.barrage.utils.other.OSSManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the object of an "oss://&lt;key&gt;" model (the avatar bucket, as PersonalFragment stores
 * it) through OSSManager's client. Glide calls loadData on one of its worker threads.
 */
public class OssDataFetcher implements DataFetcher<InputStream> {
    private final String model;
    /**
     * The stream is kept so that cleanup can close what loadData opened.
     */
    private InputStream stream;

    public OssDataFetcher(String model) {
        this.model = model;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        try {
            GetObjectRequest request = new GetObjectRequest("example-bucket", model.substring("oss://".length()));
            // getObject blocks on the network, which is why this runs on Glide's worker thread and
            // never on the main thread.
            stream = OSSManager.INSTANCE.getOssClient().getObject(request).getObjectContent();
            callback.onDataReady(stream);
        } catch (Exception e) {
            // Any failure, including a missing client or object, is reported through the callback
            // instead of being thrown.
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            // The field is cleared so that a second cleanup does nothing.
            stream = null;
        }
    }

    /**
     * The blocking read can't be interrupted; Glide drops the result of a cancelled load.
     */
    @Override
    public void cancel() {
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // REMOTE tells Glide the bytes came from the network, and Glide's disk-cache strategy uses
        // that to decide what to store.
        return DataSource.REMOTE;
    }
}
