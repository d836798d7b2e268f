/*
 * An enum singleton holding one object storage client. The client is built lazily on first
 * request, using a credential endpoint and fixed connection limits. Calling init() directly builds
 * a new client and replaces any earlier one.
 */
package com.velrimex.barrage.utils.other;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.velrimex.barrage.MyApp;

import app.barrage.data.ServerSetting;

public enum OSSManager {
    INSTANCE;
    private OSSClient oss;

    public OSSClient getOssClient() {
        if (oss == null) {
            init();
        }
        return oss;
    }

    public void init() {
        // 该方法打印OSS的调试信息，会在logcat中打印详细信息。
        OSSLog.enableLog();
        // The provider fetches temporary credentials from this server endpoint when the client
        // needs them, rather than holding fixed keys.
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(ServerSetting.url("https://api.example/OssToken"));
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        oss = new OSSClient(MyApp.getInstance(), ServerSetting.url("https://oss-cn-hangzhou.aliyuncs.com"), credentialProvider, conf);
    }

}
