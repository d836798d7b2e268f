// Stands in for RxHttpUtils' global client (unserved, stripped package name): one Retrofit on a base URL and an OkHttpClient.
package http;

import android.app.Application;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Configured once (MyApp): getInstance().init(app).config().setBaseUrl(url).setOkClient(client).
 * create(Class) then gives a service whose calls answer fastjson-parsed beans as Observables that
 * run on the io scheduler.
 */
public class ApiClient {
    private static final ApiClient INSTANCE = new ApiClient();
    private String baseUrl;
    private OkHttpClient okClient;
    private Retrofit retrofit;

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    public ApiClient init(Application app) {
        return this;
    }

    public ApiClient config() {
        return this;
    }

    public synchronized ApiClient setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        retrofit = null;
        return this;
    }

    public synchronized ApiClient setOkClient(OkHttpClient okClient) {
        this.okClient = okClient;
        retrofit = null;
        return this;
    }

    public static <T> T create(Class<T> service) {
        return INSTANCE.retrofit().create(service);
    }

    private synchronized Retrofit retrofit() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okClient != null ? okClient : new OkHttpClient())
                    .addConverterFactory(Retrofit2ConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build();
        }
        return retrofit;
    }
}
