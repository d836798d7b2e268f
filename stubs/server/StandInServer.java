// Stands in for the app's servers (sign-in, billing, rule templates and backups, feedback, lookups, media lists, lyrics, the speech socket, OSS storage and its STS endpoint): a loopback server on okhttp's mockwebserver.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Holds accounts, tokens, rule templates, backups, feedback and OSS objects in memory; the fixed
 * lists come from standin-data.json, whose "{base}" stands for this server's URL. API answers are
 * BaseData envelopes: code 200 ok, 403 VIP needed, 404 not found, 2100 login expired, 2200 wrong
 * account/password or refresh token, 4001 activation code refused. The app reaches it when the
 * system property barrage.server holds url().
 */
public class StandInServer extends Dispatcher {
    private static final long MINUTE = 60_000L;
    private static final long ACCESS_LIFE = 120 * MINUTE;
    private static final long REFRESH_LIFE = 30 * 24 * 60 * MINUTE;

    private final MockWebServer web = new MockWebServer();
    private String base;
    private JSONObject data;
    private String bucket;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /** Access and refresh tokens: token → {user, pair, until, refresh}. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, Long> speechTokens = new HashMap<>();
    private final Map<String, Long> stsTokens = new HashMap<>();
    private final List<JSONObject> rules = new ArrayList<>();
    private int nextRuleId = 1;
    private final Map<String, String> backups = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, byte[]> objects = new HashMap<>();

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        String url = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server at " + url + "  (app setting: -Dbarrage.server=" + url + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    /** Starts on a free loopback port and returns the base URL, e.g. http://127.0.0.1:40123/. */
    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), port);
        base = "http://127.0.0.1:" + web.getPort() + "/";
        load();
        return base;
    }

    public void stop() {
        try {
            web.shutdown();
        } catch (IOException ignored) {
        }
    }

    public String url() {
        return base;
    }

    /** Billing answers unpaid; only a test sets an account's VIP expiry (ms) through this. */
    public synchronized void setVipTime(String username, long vipTime) {
        accounts.get(username).put("vipTime", vipTime);
    }

    /** The version offered as the latest app; a test sets one newer than the app sends. */
    public synchronized void setAppVersion(String version) {
        data.getJSONObject("app").put("version", version);
    }

    /** The feedback received so far: email, content, user, time. */
    public synchronized List<JSONObject> getFeedback() {
        return new ArrayList<>(feedback);
    }

    private void load() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("standin-data.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            data = JSON.parseObject(text.replace("{base}", base));
        }
        bucket = data.getString("bucket");
        for (Object a : data.getJSONArray("accounts")) {
            JSONObject account = (JSONObject) a;
            account.put("vipTime", 0L);
            accounts.put(account.getString("username"), account);
        }
        for (Object r : data.getJSONArray("rules")) {
            JSONObject rule = (JSONObject) r;
            rule.put("id", nextRuleId++);
            rules.add(0, rule);
        }
        for (Object s : data.getJSONArray("sounds")) {
            String key = ((JSONObject) s).getString("soundUrl");
            if (key.contains("/")) {
                objects.put(bucket + "/" + key, wav(16000, 600, key.hashCode()));
            }
        }
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest r) {
        try {
            return handle(r);
        } catch (RuntimeException e) {
            return answer(400, "请求有误：" + e.getMessage(), null);
        }
    }

    private MockResponse handle(RecordedRequest r) {
        HttpUrl url = r.getRequestUrl();
        List<String> seg = url.pathSegments();
        String method = r.getMethod();
        String first = seg.get(0);
        if (first.equals(bucket)) {
            return oss(r, String.join("/", seg.subList(1, seg.size())));
        }
        Map<String, String> p = params(r);
        String user = user(r);
        String path = String.join("/", seg);
        switch (method + " " + path) {
            case "POST oauth/token":
                return token(p);
            case "POST user/logout":
                if (user == null) return expired();
                JSONObject access = tokens.remove(bearer(r));
                tokens.remove(access.getString("pair"));
                return ok("已注销");
            case "POST user/nickname":
            case "POST user/avatar":
                if (user == null) return expired();
                String field = path.substring(5);
                if (empty(p.get(field))) return answer(400, "不能为空", null);
                accounts.get(user).put(field, p.get(field));
                return ok(p.get(field));
            case "POST feedback":
                if (empty(p.get("content"))) return answer(400, "反馈内容为空", null);
                JSONObject item = new JSONObject();
                item.put("email", p.get("email"));
                item.put("content", p.get("content"));
                item.put("user", user);
                item.put("time", System.currentTimeMillis());
                feedback.add(item);
                return ok("感谢反馈");
            case "GET lookup":
                Object value = data.getJSONObject("lookups").get(p.get("key"));
                if (value == null) return answer(404, "未查询到", null);
                JSONObject lookup = new JSONObject();
                lookup.put("content", value instanceof String ? value : JSON.toJSONString(value));
                return ok(lookup);
            case "GET app/update":
                JSONObject app = data.getJSONObject("app");
                if (!app.getString("appCode").equals(p.get("appCode"))) return answer(404, "未知应用", null);
                return ok(newer(app.getString("version"), p.get("appVersion")) ? app : null);
            case "POST vip/activate":
                return answer(4001, "激活码无效", null);
            case "GET app/pay":
                JSONObject pay = data.getJSONObject("pay");
                return pay.getString("appCode").equals(p.get("code")) ? ok(pay) : answer(404, "未查询到商品", null);
            case "GET rules":
                return ok(page(rules, p));
            case "GET rules/app":
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject rule : rules) {
                    if (!empty(p.get("packageName")) && String.valueOf(rule.getString("appList")).contains(p.get("packageName"))) {
                        found.add(rule);
                    }
                }
                return ok(found);
            case "POST rules":
                if (user == null) return expired();
                JSONObject rule = JSON.parseObject(r.getBody().readUtf8());
                if (empty(rule.getString("title")) || empty(rule.getString("extra"))) return answer(400, "规则不完整", null);
                JSONObject account = accounts.get(user);
                rule.put("id", nextRuleId++);
                rule.put("account", account.getString("nickname"));
                rule.put("avatar", account.getString("avatar"));
                rule.put("userId", account.getIntValue("userId"));
                rule.put("loves", 0);
                rule.put("isVip", 0);
                rules.add(0, rule);
                return ok(String.valueOf(rule.getIntValue("id")));
            case "POST backup":
                if (user == null) return expired();
                String body = r.getBody().readUtf8();
                JSON.parseArray(body);
                backups.put(user, body);
                return ok("备份成功");
            case "GET backup":
                if (user == null) return expired();
                return backups.containsKey(user) ? ok(backups.get(user)) : answer(404, "云端暂无备份", null);
            case "GET speech/token":
                if (user == null) return expired();
                String speech = UUID.randomUUID().toString();
                long now = System.currentTimeMillis();
                speechTokens.put(speech, now + 5 * MINUTE);
                JSONObject t = new JSONObject();
                t.put("token", "ws://127.0.0.1:" + web.getPort() + "/speech?auth=" + speech);
                t.put("time", now);
                return ok(t.toJSONString());
            case "GET speech":
                Long until = speechTokens.get(p.get("auth"));
                if (until == null || until < System.currentTimeMillis()) return new MockResponse().setResponseCode(401);
                return new MockResponse().withWebSocketUpgrade(new SpeechSocket());
            case "GET sounds":
                if (user == null) return expired();
                List<JSONObject> sounds = new ArrayList<>();
                for (Object s : data.getJSONArray("sounds")) {
                    JSONObject sound = (JSONObject) ((JSONObject) s).clone();
                    if (sound.getString("type").equals(p.get("type"))) {
                        if (sound.getIntValue("isVip") == 1 && !vip(user)) sound.put("soundUrl", "");
                        sounds.add(sound);
                    }
                }
                return ok(sounds);
            case "GET sound":
                if (user == null) return expired();
                if (empty(p.get("name")) || !objects.containsKey(bucket + "/" + p.get("name"))) return answer(404, "未查询到", null);
                JSONObject sound = new JSONObject();
                sound.put("content", "自定义提示音");
                sound.put("name", p.get("name").substring(p.get("name").lastIndexOf('/') + 1));
                sound.put("soundUrl", p.get("name"));
                return ok(sound);
            case "GET images/types":
                return ok(data.getJSONArray("imageTypes"));
            case "GET images":
                List<JSONObject> images = new ArrayList<>();
                for (Object i : data.getJSONArray("images")) {
                    if (((JSONObject) i).getString("imageType").equals(p.get("type"))) images.add((JSONObject) i);
                }
                return ok(page(images, p));
            case "GET bubbles":
                if (user == null) return expired();
                List<JSONObject> bubbles = new ArrayList<>();
                for (Object b : data.getJSONArray("bubbles")) {
                    JSONObject bubble = (JSONObject) ((JSONObject) b).clone();
                    if (bubble.getIntValue("isVip") == 1 && !vip(user)) bubble.put("bubbleFile", "");
                    bubbles.add(bubble);
                }
                return ok(bubbles);
            case "GET bubbles/custom":
                if (user == null) return expired();
                if (empty(p.get("file")) || !objects.containsKey(bucket + "/" + p.get("file"))) return answer(404, "未查询到", null);
                JSONObject custom = new JSONObject();
                custom.put("title", "自定义气泡");
                custom.put("bubbleImg", base + bucket + "/" + p.get("file"));
                custom.put("bubbleFile", p.get("file"));
                return ok(custom);
            case "GET courses":
                List<JSONObject> courses = new ArrayList<>();
                for (Object c : data.getJSONArray("courses")) {
                    if (((JSONObject) c).getString("app").equals(p.get("app"))) courses.add((JSONObject) c);
                }
                return ok(page(courses, p));
            case "GET lyrics":
            case "GET lyrics/fallback":
                return lyrics(p.get("name"), path.endsWith("fallback") ? null : p.get("artists"));
            case "GET OssToken":
                return sts();
        }
        if (seg.size() >= 2 && seg.get(0).equals("rules") && seg.get(1).matches("\\d+")) {
            JSONObject rule = null;
            for (JSONObject candidate : rules) {
                if (candidate.getIntValue("id") == Integer.parseInt(seg.get(1))) rule = candidate;
            }
            if (rule == null) return answer(404, "模板不存在", null);
            if (method.equals("POST") && seg.size() == 3 && seg.get(2).equals("usage")) {
                rule.put("loves", rule.getIntValue("loves") + 1);
                return ok(String.valueOf(rule.getIntValue("loves")));
            }
            if (rule.getIntValue("isVip") == 1 && !vip(user)) return answer(403, "需要开通会员", null);
            return ok(rule);
        }
        if (method.equals("GET") && seg.size() == 2 && seg.get(0).equals("bubbles")) {
            if (user == null) return expired();
            for (Object b : data.getJSONArray("bubbles")) {
                JSONObject bubble = (JSONObject) b;
                if (String.valueOf(bubble.getIntValue("id")).equals(seg.get(1))) {
                    return bubble.getIntValue("isVip") == 1 && !vip(user) ? answer(403, "需要开通会员", null) : ok(bubble);
                }
            }
            return answer(404, "气泡不存在", null);
        }
        if (method.equals("GET") && seg.size() == 2 && seg.get(0).equals("files")) {
            return file(seg.get(1));
        }
        if (method.equals("GET") && (path.isEmpty() || seg.get(0).equals("pages"))) {
            String title = path.isEmpty() ? "全局弹幕" : seg.get(seg.size() - 1);
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                    .setBody("<html><body><h1>" + title + "</h1><p>Stand-in page.</p></body></html>");
        }
        return new MockResponse().setResponseCode(404);
    }

    // sign-in

    private MockResponse token(Map<String, String> p) {
        String user;
        if ("password".equals(p.get("grant_type"))) {
            user = p.get("username");
            JSONObject account = user == null ? null : accounts.get(user);
            if (account == null || !account.getString("password").equals(p.get("password"))) {
                return answer(2200, "账号或密码错误", null);
            }
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            JSONObject refresh = tokens.get(p.get("refresh_token"));
            if (refresh == null || !refresh.getBooleanValue("refresh") || refresh.getLongValue("until") < System.currentTimeMillis()) {
                return answer(2200, "登录已过期，请重新登录", null);
            }
            user = refresh.getString("user");
            tokens.remove(p.get("refresh_token"));
            tokens.remove(refresh.getString("pair"));
        } else {
            return answer(400, "不支持的授权方式", null);
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        long now = System.currentTimeMillis();
        tokens.put(access, grant(user, refresh, now + ACCESS_LIFE, false));
        tokens.put(refresh, grant(user, access, now + REFRESH_LIFE, true));
        JSONObject account = accounts.get(user);
        JSONObject t = new JSONObject();
        t.put("access_token", access);
        t.put("refresh_token", refresh);
        t.put("token_type", "bearer");
        t.put("expires_in", ACCESS_LIFE / 1000);
        t.put("account", account.getString("nickname"));
        t.put("username", user);
        t.put("vip_time", account.getLongValue("vipTime"));
        t.put("avatar", account.getString("avatar"));
        return ok(t);
    }

    private static JSONObject grant(String user, String pair, long until, boolean refresh) {
        JSONObject g = new JSONObject();
        g.put("user", user);
        g.put("pair", pair);
        g.put("until", until);
        g.put("refresh", refresh);
        return g;
    }

    /** The access token of an "Authorization: Bearer <token>" header. */
    private static String bearer(RecordedRequest r) {
        String header = r.getHeader("Authorization");
        return header == null || !header.startsWith("Bearer ") ? null : header.substring("Bearer ".length());
    }

    /** The signed-in user of a request, or null when its access token is unknown or expired. */
    private String user(RecordedRequest r) {
        JSONObject g = tokens.get(bearer(r));
        if (g == null || g.getBooleanValue("refresh") || g.getLongValue("until") < System.currentTimeMillis()) {
            return null;
        }
        return g.getString("user");
    }

    private boolean vip(String user) {
        return user != null && accounts.get(user).getLongValue("vipTime") > System.currentTimeMillis();
    }

    private static MockResponse expired() {
        return answer(2100, "登录已失效，请重新登录", null);
    }

    // lyrics

    private MockResponse lyrics(String name, String artists) {
        for (Object s : data.getJSONArray("lyrics")) {
            JSONObject song = (JSONObject) s;
            if (same(song.getString("name"), name) && (artists == null || same(song.getString("artists"), artists))) {
                JSONArray lines = new JSONArray();
                for (Object l : song.getJSONArray("lines")) {
                    JSONObject line = new JSONObject();
                    line.put("startTime", ((JSONArray) l).getLongValue(0));
                    line.put("text", ((JSONArray) l).getString(1));
                    lines.add(line);
                }
                return ok(lines);
            }
        }
        return answer(404, "未找到歌词", null);
    }

    private static boolean same(String a, String b) {
        return b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    // OSS: path-style /<bucket>/<key>; PUT needs a security token from the STS endpoint

    private MockResponse sts() {
        String token = UUID.randomUUID().toString();
        long until = System.currentTimeMillis() + 60 * MINUTE;
        stsTokens.put(token, until);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject sts = new JSONObject();
        sts.put("StatusCode", 200);
        // The key id is a fixed value and the secret a fresh random one that nothing stores. Real
        // STS issues an id and secret that belong together and that OSS later checks.
        sts.put("AccessKeyId", "STS.standin");
        sts.put("AccessKeySecret", UUID.randomUUID().toString());
        sts.put("SecurityToken", token);
        sts.put("Expiration", iso.format(new Date(until)));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(sts.toJSONString());
    }

    private MockResponse oss(RecordedRequest r, String key) {
        String id = bucket + "/" + key;
        if (r.getMethod().equals("PUT")) {
            // Only the security token and its expiry are checked before a PUT is stored. Real OSS
            // also verifies the request's Authorization signature, made with the STS key pair. The
            // secret that sts() hands out is random and never kept, so this stub accepts any
            // signature, or none.
            Long until = stsTokens.get(r.getHeader("x-oss-security-token"));
            if (until == null || until < System.currentTimeMillis()) {
                return ossError(403, "InvalidAccessKeyId", "The security token is not valid.");
            }
            byte[] bytes = r.getBody().readByteArray();
            objects.put(id, bytes);
            return new MockResponse().setHeader("ETag", "\"" + md5(bytes) + "\"")
                    .setHeader("x-oss-request-id", UUID.randomUUID().toString());
        }
        byte[] bytes = objects.get(id);
        if (bytes == null) {
            return ossError(404, "NoSuchKey", "The specified key does not exist.");
        }
        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setHeader("ETag", "\"" + md5(bytes) + "\"")
                .setHeader("x-oss-request-id", UUID.randomUUID().toString())
                .setBody(new Buffer().write(bytes));
    }

    private static MockResponse ossError(int status, String code, String message) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/xml")
                .setHeader("x-oss-request-id", UUID.randomUUID().toString())
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                        + "</Message><RequestId>standin</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    // placeholder files: a solid PNG or GIF in a colour taken from the name, a short tone as WAV

    private static MockResponse file(String name) {
        byte[] bytes;
        String type;
        if (name.endsWith(".png") || name.endsWith(".gif")) {
            String format = name.substring(name.length() - 3);
            BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, format, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            bytes = out.toByteArray();
            type = "image/" + format;
        } else if (name.endsWith(".wav")) {
            bytes = wav(16000, 600, name.hashCode());
            type = "audio/wav";
        } else {
            bytes = ("placeholder " + name).getBytes(StandardCharsets.UTF_8);
            type = "application/octet-stream";
        }
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    /** Mono PCM16 little-endian: a tone between 300 and 900 Hz, faded in and out. */
    static byte[] tone(int rate, int millis, int seed) {
        int samples = rate * millis / 1000;
        double hz = 300 + Math.abs(seed % 600);
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1, Math.min(i, samples - i) / (rate * 0.02));
            short s = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * fade);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static byte[] wav(int rate, int millis, int seed) {
        byte[] pcm = tone(rate, millis, seed);
        Buffer b = new Buffer().writeUtf8("RIFF").writeIntLe(36 + pcm.length).writeUtf8("WAVEfmt ")
                .writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate * 2)
                .writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(pcm.length).write(pcm);
        return b.readByteArray();
    }

    // the speech socket: one text frame in, base64 PCM16 frames out (status 1, the last status 2)

    private static class SpeechSocket extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String text) {
            String sid = UUID.randomUUID().toString();
            String spoken;
            int rate;
            try {
                JSONObject request = JSON.parseObject(text);
                JSONObject business = request.getJSONObject("business");
                rate = business.getString("auf").contains("rate=8000") ? 8000 : 16000;
                if (request.getJSONObject("common").getString("app_id") == null) {
                    throw new IllegalArgumentException("no app_id");
                }
                String encoded = request.getJSONObject("data").getString("text");
                spoken = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8).trim();
            } catch (RuntimeException e) {
                error(socket, sid, 10160, "request data format error");
                return;
            }
            if (spoken.isEmpty()) {
                error(socket, sid, 10140, "no text to synthesize");
                return;
            }
            int length = spoken.codePointCount(0, spoken.length());
            // A speech service returns spoken audio, but this stub sends a sine tone instead. Its
            // pitch comes from the text's hash, and it lasts about 150 ms per code point, with a
            // 300 ms minimum. For example, "你好" gives 300 ms, which is 4800 samples or 9600 bytes
            // at 16000 Hz, sent as three 3200-byte frames.
            byte[] pcm = tone(rate, Math.max(300, length * 150), spoken.hashCode());
            int chunk = rate / 10 * 2;
            for (int from = 0; from < pcm.length; from += chunk) {
                int to = Math.min(pcm.length, from + chunk);
                JSONObject audio = new JSONObject();
                audio.put("audio", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(pcm, from, to)));
                audio.put("status", to == pcm.length ? 2 : 1);
                audio.put("ced", String.valueOf(to * length / pcm.length));
                JSONObject frame = new JSONObject();
                frame.put("code", 0);
                frame.put("message", "success");
                frame.put("sid", sid);
                frame.put("data", audio);
                socket.send(frame.toJSONString());
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            error(socket, UUID.randomUUID().toString(), 10160, "request data format error");
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
        }

        private static void error(WebSocket socket, String sid, int code, String message) {
            JSONObject frame = new JSONObject();
            frame.put("code", code);
            frame.put("message", message);
            frame.put("sid", sid);
            socket.send(frame.toJSONString());
            socket.close(1000, null);
        }
    }

    // helpers

    private static MockResponse ok(Object data) {
        return answer(200, "success", data);
    }

    private static MockResponse answer(int code, String msg, Object data) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("msg", msg);
        o.put("data", data);
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("Cache-Control", "no-cache").setBody(o.toJSONString());
    }

    /** Query parameters and, for a form body, its fields. */
    private static Map<String, String> params(RecordedRequest r) {
        Map<String, String> p = new HashMap<>();
        HttpUrl url = r.getRequestUrl();
        String type = r.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            url = url.newBuilder().encodedQuery(r.getBody().readUtf8()).build();
        }
        for (String name : url.queryParameterNames()) {
            p.put(name, url.queryParameter(name));
        }
        return p;
    }

    private static List<JSONObject> page(List<JSONObject> all, Map<String, String> p) {
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        int size = Math.max(1, Integer.parseInt(p.getOrDefault("size", "15")));
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** True when version a is later than b, comparing dot-separated numbers. */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int m = i < x.length ? number(x[i]) : 0;
            int n = i < y.length ? number(y[i]) : 0;
            if (m != n) return m > n;
        }
        return false;
    }

    /** The leading digits of a version part, e.g. 9 for "9-beta"; 0 when there are none. */
    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String md5(byte[] bytes) {
        try {
            return ByteString.of(MessageDigest.getInstance("MD5").digest(bytes)).hex().toUpperCase(Locale.US);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
