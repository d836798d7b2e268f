// Stands in for RxHttpUtils' OkHttp configuration builder (unserved, stripped package name).
package http;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpConfig {

    /** Gives the headers to add to a request; asked again for every request. */
    public interface HeadersSupplier {
        Map<String, String> getHeaders();
    }

    public static class Builder {
        private final Context context;
        private HeadersSupplier headers;
        private boolean cache;
        private int cacheTime;
        private InputStream certificate;
        private long readTimeout = 10;
        private long writeTimeout = 10;
        private long connectTimeout = 10;
        private boolean debug;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setHeaders(HeadersSupplier headers) {
            this.headers = headers;
            return this;
        }

        /** Keeps answers in an HTTP cache under the app's cache folder. */
        public Builder setCache(boolean cache) {
            this.cache = cache;
            return this;
        }

        /** Seconds a GET answer is kept when the server says nothing about caching. */
        public Builder setCacheTime(int cacheTime) {
            this.cacheTime = cacheTime;
            return this;
        }

        /** The one certificate HTTPS servers are trusted by; null trusts the system's. */
        public Builder setCertificate(InputStream certificate) {
            this.certificate = certificate;
            return this;
        }

        /** In seconds, as are the other timeouts. */
        public Builder setReadTimeout(long readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder setWriteTimeout(long writeTimeout) {
            this.writeTimeout = writeTimeout;
            return this;
        }

        public Builder setConnectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /** Logs each request's method, URL and answer code. */
        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public OkHttpClient build() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS);
            builder.addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder();
                Map<String, String> map = headers != null ? headers.getHeaders() : null;
                if (map != null) {
                    for (Map.Entry<String, String> header : map.entrySet()) {
                        request.header(header.getKey(), header.getValue());
                    }
                }
                Response response = chain.proceed(request.build());
                if (debug) {
                    Log.d("HttpConfig", chain.request().method() + " " + chain.request().url() + " -> " + response.code());
                }
                return response;
            });
            if (cache) {
                builder.cache(new Cache(new File(context.getCacheDir(), "http"), 10L * 1024 * 1024));
                builder.addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    if (cacheTime > 0 && "GET".equals(chain.request().method()) && response.header("Cache-Control") == null) {
                        return response.newBuilder().header("Cache-Control", "public, max-age=" + cacheTime).build();
                    }
                    return response;
                });
            }
            if (certificate != null) {
                try {
                    Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(certificate);
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("server", cert);
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init(keyStore);
                    X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new X509TrustManager[]{trustManager}, null);
                    builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                } catch (Exception e) {
                    throw new IllegalArgumentException("unreadable certificate", e);
                }
            }
            return builder.build();
        }
    }
}
