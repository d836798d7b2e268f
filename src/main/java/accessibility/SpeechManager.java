/*
 * Speaks notification text aloud. It holds a short-lived speech token, connects a WebSocket once
 * per utterance, sends one synthesis request and plays the Base64 PCM frames that come back
 * through an AudioTrack. speak checks the token and, when it is stale, fetches a new one before
 * calling connect. If no account token is stored, speak calls ensureLogin instead. connect queues
 * requests while the socket is busy. handleMessage plays each frame; on the final frame it closes
 * the socket, restores the stream volume and calls playNext, which takes queued requests oldest
 * first. token, tokenTime, socket, audioTrack, savedVolume and pendingRequests are singleton state
 * shared by all these paths.
 */
package accessibility;

import android.media.AudioManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.TimeUtils;
import com.google.gson.JsonObject;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.SpeechConfig;
import com.velrimex.barrage.bean.SpeechResponse;
import com.velrimex.barrage.utils.ConnectStatus;
import com.tencent.bugly.crashreport.CrashReport;

import app.barrage.data.ApiService;
import app.barrage.data.BaseDataObserver;
import http.ApiClient;
import rx.RxTransformers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述 : 获取语音服务token，通过WebSocket合成并播放语音
 */
public class SpeechManager {
    private String token;
    private android.media.AudioTrack audioTrack;
    private static volatile SpeechManager instance;
    private WebSocketClient socket;
    private WebSocketClient.WebSocketCallback listener;

    /**
     * tokenTime is compared with System.currentTimeMillis against a 240000 ms (four minute) window
     * to decide if token can be reused.
     */
    private long tokenTime = 0;
    /**
     * Set on every message received; connect uses it to tell a socket still streaming from one
     * that has gone quiet for over five seconds.
     */
    private long lastConnectTime = 0;
    /**
     * Each entry holds the keys speechConfig, notifyTitle and notifyContent; destroy sets the list
     * to null and connect recreates it.
     */
    private List<Map<String, Object>> pendingRequests = new ArrayList<>();

    /**
     * Stream volume read by raiseVolume before it changes the volume; restoreVolume writes it
     * back.
     */
    private int savedVolume = 0;


    /**
     * 获取单例
     */
    public static SpeechManager getInstance() {
        if (instance == null) {
            synchronized (SpeechManager.class) {
                if (instance == null) {
                    instance = new SpeechManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取语音Token
     */
    private void fetchSoundToken() {
        // Skips the request while a non-empty token is at most 240000 ms old; speak uses a strict
        // less-than on the same window.
        if (!TextUtils.isEmpty(token) && System.currentTimeMillis() - tokenTime <= 240000L) {
            return;
        } else {
            ApiClient.create(ApiService.class).getSoundToken().compose(RxTransformers.applySchedulers(null))
                    .subscribe(new BaseDataObserver<String>() {
                        @Override
                        protected void onFailure(String errorMsg) {

                            ToastUtil.showShort(errorMsg);

                            new StringBuilder().append("enter getSoundToken  errorMsg ------------------").append(errorMsg);
                        }

                        @Override
                        protected void onSuccess(String json) {
                            // On success both token and tokenTime come from the response, so a
                            // fresh token always carries its own timestamp.
                            if (json != null) {
                                JSONObject jsonObject = JSONObject.parseObject(json);
                                token = jsonObject.getString("token");
                                tokenTime = jsonObject.getLongValue("time");
                            } else {
                                ToastUtil.showShort("未获取到语音服务token，请联系微信客服：helpdesk0001");
                            }
                        }
                    });
        }
    }

    private void createAudioTrack(SpeechConfig config) {
        // Rate 0 selects 16 kHz and any other value 8 kHz, matching the auf value sent in
        // sendRequest so the PCM plays at its true speed.
        int rate = config.getRate() == 0 ? 16000 : 8000;
        int mTrackBufferSize = android.media.AudioTrack.getMinBufferSize(rate, android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
        int channel;
        // Channel 1 maps to ring, 2 to alarm, 3 to notification and anything else to music.
        // raiseVolume and restoreVolume use the same mapping, so the volume changes apply to the
        // stream that plays.
        switch (config.getChannel()) {
            case 1:
                channel = AudioManager.STREAM_RING;
                break;
            case 2:
                channel = AudioManager.STREAM_ALARM;
                break;
            case 3:
                channel = AudioManager.STREAM_NOTIFICATION;
                break;
            default:
                channel = AudioManager.STREAM_MUSIC;
                break;
        }
        // Streaming mode with the minimum buffer lets playAudio write each decoded frame as it
        // arrives.
        audioTrack = new android.media.AudioTrack(channel, rate, android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, mTrackBufferSize, android.media.AudioTrack.MODE_STREAM);
    }

    private void sendRequest(SpeechConfig config, String title, String content) {
        JsonObject content0 = new JsonObject();

        JsonObject business = new JsonObject();
        JsonObject common = new JsonObject();
        JsonObject data = new JsonObject();

        // The request frame has three parts: common with the app id, business with voice and audio
        // settings, and data with the Base64 text.
        common.addProperty("app_id", "YOUR_APP_ID");

        business.addProperty("aue", "raw");//固定参数
        business.addProperty("tte", "UTF8");//固定参数
        business.addProperty("vcn", TextUtils.isEmpty(config.getVoicer()) ? "xiaoyan" : config.getVoicer());//发音人
        business.addProperty("auf", config.getRate() == 0 ? "audio/L16;rate=16000" : "audio/L16;rate=8000");//固定参数
        business.addProperty("speed", config.getSpeed());
        business.addProperty("pitch", config.getIntonation());
        business.addProperty("volume", config.getVolume());

        data.addProperty("status", 2);//固定参数
        String newContent = "";
        // Content type 1 speaks the title followed by a fixed suffix, 2 only the content, 3 the
        // fixed text from config, and any other value title plus content. For example, title "A"
        // and content "B" give "AB" by default.
        switch (config.getContentType()) {
            case 1:
                newContent = title + "，发来消息";
                break;
            case 2:
                newContent = content;
                break;
            case 3:
                newContent = config.getContent();
                break;
            default:
                newContent = title + content;
                break;
        }
        // Any choice that yields empty text, such as type 3 with no configured text, falls back to
        // title plus content.
        if (TextUtils.isEmpty(newContent)) {
            newContent = title + content;
        }
        data.addProperty("text", com.blankj.utilcode.util.EncodeUtils.base64Encode2String( newContent.getBytes()));

        content0.add("common", common);
        content0.add("business", business);
        content0.add("data", data);
        // Nothing is sent when the socket is null, such as after destroy.
        if (socket != null) {
            socket.send(content0.toString());
        }
    }

    private void handleMessage(String text, SpeechConfig config) {
        new StringBuilder().append("onMessage ").append(text);

        "thread: ".concat(Thread.currentThread().getName());
        socket.setStatus(ConnectStatus.READING);
        try {
            SpeechResponse response = JSONObject.parseObject(text, SpeechResponse.class);
            //如果响应结果不为空，code为零才播放语音
            if (response != null) {
                // Only code 0 carries audio; each frame is decoded and played as it arrives.
                if (response.getCode() == 0) {
                    if (response.getData() != null) {
                        playAudio(com.blankj.utilcode.util.EncodeUtils.base64Decode(response.getData().getAudio()), config);

                        // Status 2 marks the last frame of an utterance, so this is where the
                        // socket closes and the queue advances.
                        if (response.getData().getStatus() == 2) {
                            //大约播放完成
                            socket.closeSocket();
                            //还原音量
                            restoreVolume(config);
                            // Runs on the socket's callback thread and pauses half a second after
                            // the last frame before starting the next request.
                            Thread.sleep(500);
                            //发起播报下一条语音请求
                            playNext();
                        }
                    }

                } else {
                    //关闭连接
                    if (response.getCode() == 10140) {
                        socket.closeSocket();
                        playNext();
                    } else
                        ToastUtil.showLong("联系微信客服：helpdesk0001，语音播报服务错误代码：" + response.getCode());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e.getCause());
            releaseAudioTrack();
        }

    }

    private void releaseAudioTrack() {
        if (audioTrack != null) {
            // stop is only valid on an initialized track. After release the field still holds the
            // track object, now uninitialized, which playAudio detects and replaces.
            if (audioTrack.getState() == android.media.AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
            if (audioTrack != null) {
                audioTrack.release();//释放audioTrack资源
            }
        }
    }

    private synchronized void connect(SpeechConfig config, String title, String content) {
        new StringBuilder().append("token ").append(token);

        "time ".concat(TimeUtils.millis2String(tokenTime));
        if (socket != null && socket.getStatus() != ConnectStatus.Closed) {
            //未收到过消息或距上次收到消息不超过5秒时，加入队列稍后播报
            if (lastConnectTime == 0 || System.currentTimeMillis() - lastConnectTime <= 5 * 1000) {
                Map<String, Object> map = new HashMap<>();
                map.put("speechConfig", config);
                map.put("notifyContent", content);
                map.put("notifyTitle", title);

                if (pendingRequests == null) {
                    pendingRequests = new ArrayList<>();
                }
                pendingRequests.add(map);
                return;
            }

            socket.cancelSocket();
        }

        // A new callback is built per request, so config, title and content are captured for this
        // utterance and the volume is restored with its own settings.
        listener = new WebSocketClient.WebSocketCallback() {
            @Override
            public void onError(Throwable ex) {
                //还原音量
                restoreVolume(config);

                new StringBuilder().append("onConnectError").append(ex.getMessage());
            }

            @Override
            public void onMessage2(String message) {
                lastConnectTime = System.currentTimeMillis();
                handleMessage(message, config);
            }

            @Override
            public void onClose() {
                restoreVolume(config);
            }

            // The request goes out only once the socket is open, and the volume is raised just
            // after it is sent.
            @Override
            public void onOpen() {
                sendRequest(config, title, content);

                raiseVolume(config);
            }
        };
        // The current token is passed on every connect, so a refreshed token reaches the socket.
        if (socket == null) {
            socket = WebSocketClient.getInstance();
            socket.setListener(listener);
            socket.connect(token);
        } else {
            // cancelSocket runs before reconnecting so the old connection does not keep delivering
            // frames to the new listener.
            if (socket.getStatus() != ConnectStatus.Closed) {
                socket.cancelSocket();
            }
            socket.setListener(listener);
            socket.connect(token);
        }

    }

    private void raiseVolume(SpeechConfig config) {
        // A volume of 200 leaves the device volume untouched; restoreVolume skips on the same
        // value, so the pair stays balanced.
        if (config.getVolume() == 200) {
            return;
        }
        int streamType = AudioManager.STREAM_MUSIC;
        switch (config.getChannel()) {
            case 1:
                streamType = AudioManager.STREAM_RING;
                break;
            case 2:
                streamType = AudioManager.STREAM_ALARM;
                break;
            case 3:
                streamType = AudioManager.STREAM_NOTIFICATION;
                break;
        }
        savedVolume = com.velrimex.barrage.utils.AudioPlayerUtils.getCurrentVolume(MyApp.getInstance(), streamType);

        // Scales the stream's maximum by the configured percentage. For example, a maximum of 15
        // and volume 60 give 9.0, truncated to 9.
        int newVolume = (int) (com.velrimex.barrage.utils.AudioPlayerUtils.getMaxVolume(MyApp.getInstance(), streamType) * config.getVolume() / 100f);
        "newVolume  ".concat(Integer.toString(newVolume));
        com.velrimex.barrage.utils.AudioPlayerUtils.setVolume(MyApp.getInstance(), streamType, newVolume);

    }

    private void restoreVolume(SpeechConfig config) {
        if (config.getVolume() == 200) {
            return;
        }
        int streamType = AudioManager.STREAM_MUSIC;
        switch (config.getChannel()) {
            case 1:
                streamType = AudioManager.STREAM_RING;
                break;
            case 2:
                streamType = AudioManager.STREAM_ALARM;
                break;
            case 3:
                streamType = AudioManager.STREAM_NOTIFICATION;
                break;
        }
        // Writes back the value captured by the most recent raiseVolume, which is 0 until
        // raiseVolume has run.
        com.velrimex.barrage.utils.AudioPlayerUtils.setVolume(MyApp.getInstance(), streamType, savedVolume);

        "oldVolume  ".concat(Integer.toString(savedVolume));
    }

    /**
     * 播报队列中的下一条语音
     */
    public void playNext() {
        // Releasing first ensures the next utterance plays through a newly created track.
        releaseAudioTrack();

        //发起播报下一条语音请求
        if (pendingRequests != null && pendingRequests.size() > 0) {
            Map<String, Object> map = pendingRequests.get(0);
            SpeechConfig config = (SpeechConfig) map.get("speechConfig");
            String title = (String) map.get("notifyTitle");
            String content = (String) map.get("notifyContent");
            // Entries with a null config or an empty title or content are dropped without
            // speaking. The head entry is removed in either case, so the queue always shrinks by
            // one.
            if (config != null && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
                connect(config, title, content);
            }
            pendingRequests.remove(0);
        }
    }

    /**
     * 登录
     */
    public void ensureLogin() {
        // With no stored account token, a refresh token is needed to log in again; without one the
        // user is only asked to log in.
        if (TextUtils.isEmpty(MmkvStore.getString("token", ""))) {
            if (TextUtils.isEmpty(MmkvStore.getString("REFRESH_TOKEN", ""))) {
                //没有令牌则直接提醒用户
                ToastUtil.showShort("请先登录，才可以使用智能语音服务！");
                return;
            }
            Map<String, String> map = new HashMap<>();
            map.put("client_id", "YOUR_CLIENT_ID");
            map.put("client_secret", "YOUR_CLIENT_SECRET");
            map.put("grant_type", "refresh_token");
            map.put("refresh_token", MmkvStore.getString("REFRESH_TOKEN", ""));
            map.put("deviceId", com.blankj.utilcode.util.DeviceUtils.getUniqueDeviceId());
            map.put("macAddress", com.blankj.utilcode.util.DeviceUtils.getMacAddress());
            map.put("model", com.blankj.utilcode.util.DeviceUtils.getModel());
            map.put("manufacturer", com.blankj.utilcode.util.DeviceUtils.getManufacturer());
            map.put("androidId", com.blankj.utilcode.util.DeviceUtils.getAndroidID());


            ApiClient.create(ApiService.class).requestToken(map)
                    .subscribe(new BaseDataObserver<JSONObject>() {
                        @Override
                        protected void onFailure(String errorMsg) {

                            ToastUtil.showToastQuietly(errorMsg);

                            new StringBuilder().append("自动失败------------------").append(errorMsg);
                        }

                        @Override
                        protected void onSuccess(JSONObject json) {

                            // A null response or one missing either token clears the stored
                            // account token, so the next speak call comes back here.
                            if (json == null) {
                                ToastUtil.showToastQuietly("自动登录失败！");
                                MmkvStore.remove("token");
                                return;
                            }
                            if (json.containsKey("access_token") && json.containsKey("refresh_token")) {
                                //登录成功则保存token
                                MmkvStore.putString("token", json.getString("access_token"));
                                MmkvStore.putString("nickname", json.getString("account"));
                                MmkvStore.putString("bindEmail", json.getString("username"));
                                MmkvStore.putString("REFRESH_TOKEN", json.getString("refresh_token"));
                                // vip and avatar are always written, with 0 and an empty string as
                                // defaults, so stale values from an earlier account are
                                // overwritten.
                                if (json.containsKey("vip_time")) {
                                    MmkvStore.putLong("vip", json.getLongValue("vip_time"));
                                } else {
                                    MmkvStore.putLong("vip", 0L);
                                }
                                if (json.containsKey("avatar")) {
                                    MmkvStore.putString("avatar", json.getString("avatar"));
                                } else {
                                    MmkvStore.putString("avatar", "");
                                }
                                // The speech token is only requested after the account tokens are
                                // stored.
                                fetchSoundToken();
                            } else {
                                //登录失效则删除token
                                MmkvStore.remove("token");
                            }
                        }
                    });
        } else {
            fetchSoundToken();
        }
    }

    public void playAudio(byte[] audio, SpeechConfig config) {
        try {
            if (audioTrack == null) {
                createAudioTrack(config);
            }
            // STATE_UNINITIALIZED also holds after release().
            if (audioTrack.getState() == android.media.AudioTrack.STATE_UNINITIALIZED) {
                createAudioTrack(config);
            }
            // play is called before each write; in streaming mode the written PCM chunk is queued
            // right after the audio already playing.
            audioTrack.play();
            audioTrack.write(audio, 0, audio.length);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e.getCause());
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (socket != null) {
            socket.cancelSocket();
            socket.clearListener();
            socket = null;
        }
        if (pendingRequests != null) {
            pendingRequests.clear();
            pendingRequests = null;
        }
        releaseAudioTrack();
        token = null;
        // Clearing instance makes the next getInstance build a fresh manager; the old token and
        // queue are dropped with this one.
        instance = null;
    }

    /**
     * 发起语音播报请求
     */
    public void speak(SpeechConfig config, String title, String content) {
        // A token under 240000 ms old is used at once; otherwise a new one is fetched and connect
        // runs from the success callback.
        if (!TextUtils.isEmpty(token) && System.currentTimeMillis() - tokenTime < 240000L) {
            connect(config, title, content);
        } else {
            if (TextUtils.isEmpty(MmkvStore.getString("token", ""))) {
                // This path only logs in and fetches a token; the current request is not spoken.
                ensureLogin();
            } else {
                ApiClient.create(ApiService.class).getSoundToken().compose(RxTransformers.applySchedulers(null))
                        .subscribe(new BaseDataObserver<String>() {
                            @Override
                            protected void onFailure(String errorMsg) {

                                ToastUtil.showShort(errorMsg);
                            }

                            @Override
                            protected void onSuccess(String json) {
                                if (json != null) {
                                    JSONObject jsonObject = JSONObject.parseObject(json);
                                    token = jsonObject.getString("token");
                                    tokenTime = jsonObject.getLongValue("time");
                                    connect(config, title, content);
                                } else {
                                    ToastUtil.showShort("未获取到语音服务token，请联系微信客服：helpdesk0001");
                                }
                            }
                        });
            }
        }
    }
}
