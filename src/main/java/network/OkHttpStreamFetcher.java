/*
 * Glide data fetcher that loads an image URL with an OkHttp call. loadData builds the request,
 * including the model's headers, and enqueues it with this object as the callback. onResponse then
 * gives Glide a length-checked body stream, and failures and non-2xx responses go to onLoadFailed.
 * Glide later calls cleanup to close the stream and body, and may call cancel at any time to abort
 * the call.
 */
package network;

import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.GlideUrl;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.bumptech.glide.util.Preconditions;

/**
 * Fetches an {@link InputStream} using the okhttp library.
 */
public class OkHttpStreamFetcher implements DataFetcher<InputStream>, Callback {
    private final Call.Factory client;
    private final GlideUrl model;
    private InputStream stream;
    private ResponseBody body;
    /**
     * Volatile because cancel can run on a different thread than the one that set the call in
     * loadData.
     */
    private volatile Call call;
    private DataFetcher.DataCallback<? super InputStream> callback;

    public OkHttpStreamFetcher(Call.Factory client, GlideUrl model) {
        this.client = client;
        this.model = model;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull final DataFetcher.DataCallback<? super InputStream> callback) {
        Request.Builder requestBuilder = new Request.Builder().url(model.toStringUrl());
        for (Map.Entry<String, String> headerEntry : model.getHeaders().entrySet()) {
            requestBuilder.addHeader(headerEntry.getKey(),headerEntry.getValue());
        }
        Request request = requestBuilder.build();
        // The callback is saved before the call is enqueued, so it is already set when the OkHttp
        // thread responds.
        this.callback = callback;

        call = client.newCall(request);
        // 异步请求
        call.enqueue(this);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        Log.isLoggable("OkHttpFetcher", Log.DEBUG);
        // Covers network errors and cancelled calls alike; Glide receives the IOException.
        callback.onLoadFailed(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        // The body is kept even for failed responses, so cleanup can close it.
        body = response.body();
        if (response.isSuccessful()) {
            // 返回成功
            // getContentLength可能为长度未知提供-1。
            long contentLength = Preconditions.checkNotNull(body).contentLength();
            stream = ContentLengthInputStream.obtain(body.byteStream(), contentLength);
            callback.onDataReady(stream);
        } else {
            // A non-2xx status, for example 404, is reported as an HttpException carrying that
            // code.
            callback.onLoadFailed(new HttpException(response.message(), response.code()));
        }
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // Ignored
        }
        if (body != null) {
            body.close();
        }
        callback = null;
    }

    @Override
    public void cancel() {
        // Copied into a local variable, so the null check and the cancel use the same Call.
        Call local = call;
        if (local != null) {
            local.cancel();
        }
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // REMOTE tells Glide the data came over the network, which affects how it caches the
        // result.
        return DataSource.REMOTE;
    }
}
