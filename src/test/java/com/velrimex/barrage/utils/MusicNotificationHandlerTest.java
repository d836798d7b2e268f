/*
 * Feeds notifications to NotifyService and checks what each rule action does. The actions cover
 * barrage items, a control bubble, cancelling, muting, opening, copying, speech, sound, wallpaper,
 * vibration and snooze, plus the spinning cover and timed lyrics of a playing song. post() adds
 * each notification to the listener shadow's active list, calls onNotificationPosted, waits until
 * utilcode's cached pool has finished one more task, and then idles the main looper, so assertions
 * see the finished work. setUp resets singletons and clears stored rules; the static helpers below
 * are shared with the accessibility tests.
 */
package com.velrimex.barrage.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.session.MediaSession;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.R;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.bean.AppInfo;
import com.velrimex.barrage.bean.BarrageConfig;
import com.velrimex.barrage.bean.ContainBean;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.SoundBean;
import com.velrimex.barrage.bean.SpeechConfig;
import com.velrimex.barrage.view.ControlView;
import com.velrimex.barrage.view.LyricView;
import com.velrimex.barrage.view.MusicView;
import com.velrimex.barrage.view.wallpaper.MyImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import accessibility.BarrageHelper;
import accessibility.EffectWindow;
import accessibility.EventRuleHandler;
import accessibility.EventRuleManager;
import accessibility.MmkvStore;
import accessibility.NodeInspector;
import accessibility.SpeechManager;
import accessibility.WallpaperWindow;
import accessibility.WebSocketClient;
import app.barrage.data.ApiService;
import http.ApiClient;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Notifications reach the rules as the system hands them to NotifyService. The first one after a
 * start only loads the rules, and the first barrage only opens the window; the tests post those
 * first.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicNotificationHandlerTest {
    /**
     * Applied once for the class; its server answers the logins and holds the VIP time set in the
     * sound test.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();

    private Application app;
    /**
     * Created fresh for each test; notifications reach it only through post().
     */
    private NotifyService service;
    /**
     * Incremented on every post, so each notification gets its own id and key.
     */
    private int nextId;

    @Before
    public void setUp() throws Exception {
        // Runs before the service is built, so the service cannot reach singletons left by an
        // earlier test.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        MyApp.getDatabase().ruleDao().deleteRules(MyApp.getDatabase().ruleDao().getAllRules());
        service = Robolectric.buildService(NotifyService.class).create().get();
    }

    @After
    public void tearDown() {
        // Destroyed here because resetSingletons only drops the reference to the speech manager.
        SpeechManager.getInstance().destroy();
    }

    @Test
    public void playerNotificationDrivesTheCoverItsGesturesAndTheLyrics() throws Exception {
        // Leaves the player's cover and lyric windows open, with the first line about to show.
        playTheToneWithLyrics();
        MusicView cover = null;
        LyricView lyric = null;
        for (View view : overlays()) {
            if (view instanceof MusicView) cover = (MusicView) view;
            if (view instanceof LyricView) lyric = (LyricView) view;
        }
        assertNotNull(cover);
        // each line shows from its own start until the next one's, the last one for 500 ms
        List<String> shown = new ArrayList<>();
        // Steps 7000 ms of clock in 50 ms steps and records each new text once, so the list gives
        // the order in which the lines appeared.
        for (int t = 0; t < 7000; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (!shown.contains(lyric.getText().toString())) shown.add(lyric.getText().toString());
        }
        assertEquals(Arrays.asList("This line comes first", "and this one follows", "the tone holds on", ""), shown);
        // The cover turns while the song plays.
        assertTrue(cover.getRotation() > 0);

        // the player shows its other toggle icon: paused
        post(player(R.drawable.avatar_leishen));
        float rotation = cover.getRotation();
        // A full second of clock with the paused notification must leave the angle unchanged.
        for (int t = 0; t < 1000; t += 50) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(rotation, cover.getRotation(), 0.01f);

        // A swipe up, a swipe down and a tap with no move send the prev, next and toggle
        // broadcasts, in that order.
        swipe(cover, 0, -200);
        swipe(cover, 0, 200);
        swipe(cover, 0, 0);
        List<String> sent = new ArrayList<>();
        // Collects every broadcast sent during the test, so the exact list also shows that none
        // was sent twice or in between.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) sent.add(intent.getAction());
        assertEquals(Arrays.asList("com.example.PREV", "com.example.NEXT", "com.example.TOGGLE"), sent);
        // A right swipe starts the content intent, and a left swipe removes the cover window.
        swipe(cover, 200, 0);
        assertEquals("com.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        swipe(cover, -200, 0);
        assertFalse(overlays().contains(cover));
    }

    @Test
    public void lyricsPausedOnTheFirstLineGoOnWhenThePlayerPlaysAgain() throws Exception {
        playTheToneWithLyrics();
        LyricView lyric = null;
        for (View view : overlays()) {
            if (view instanceof LyricView) lyric = (LyricView) view;
        }
        // Paused right after the lyrics start.
        post(player(R.drawable.avatar_leishen));
        // Five seconds with the player paused still show the first line.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals("This line comes first", lyric.getText().toString());
        // Playing again, 3.5 s later the second line shows, although 8.5 s of clock have passed in
        // all, so the lyric time did not count the pause.
        post(player(R.drawable.avatar_chaoren));
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("and this one follows", lyric.getText().toString());
    }

    @Test
    public void barrageShowsForTheRulesAppAndWordCutToTheMaxLength() throws Exception {
        // A barrage rule limited to com.example.chat whose text must contain 开会.
        RuleConfig rule = rule(1, null);
        rule.setApps(new ArrayList<>(Collections.singletonList(new AppInfo("Chat", "com.example.chat"))));
        rule.setAppFrom(true);
        rule.setContains(new ArrayList<>(Collections.singletonList(new ContainBean("开会", false, 0, false))));
        save(rule);
        // Barrage text is cut to 8 characters; the title and its separator are not counted.
        MmkvStore.putInt("BARRAGE_MAX_LENGTH", 8);

        post("com.example.chat", "Boss", "loads the rules");
        // The first post only loads the rules, so no window opens.
        assertTrue(overlays().isEmpty());
        // The first matching post only opens the window and adds no item.
        post("com.example.chat", "Boss", "开会 opens the window");
        DanmakuView danmakuView = (DanmakuView) overlays().get(0);
        // The window sits 5% of the screen height from the top; on a 1920-pixel-high screen that
        // would be 96.
        assertEquals(MyApp.screenHeight * 5 / 100, ((android.view.WindowManager.LayoutParams) danmakuView.getLayoutParams()).y);

        // The wrong app, then a text without the keyword: neither adds an item.
        post("com.example.other", "Boss", "明天开会 elsewhere");
        post("com.example.chat", "Boss", "no word here");
        // Posted twice but shown once; the 11-character text keeps its first 8, 明天下午三点在三, gains
        // "..." and follows "Boss：".
        post("com.example.chat", "Boss", "明天下午三点在三楼开会");
        post("com.example.chat", "Boss", "明天下午三点在三楼开会");
        assertEquals(Collections.singletonList("Boss：明天下午三点在三..."), texts(danmakuView));
    }

    @Test
    public void styledTextReachesTheRules() throws Exception {
        save(rule(1, null));
        post("com.example.chat", "Anna", "loads the rules");
        post("com.example.chat", "Anna", "opens the window");
        SpannableString styled = new SpannableString("bold news");
        // Bold covers the first four characters, yet the item holds the plain text "bold news".
        styled.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 4, 0);
        post("com.example.chat", "Anna", styled);
        assertEquals(Collections.singletonList("Anna：bold news"), texts((DanmakuView) overlays().get(0)));
    }

    @Test
    public void aReversedTwoLineStyleShowsTheTitleAndTextLines() throws Exception {
        BarrageConfig config = BarrageHelper.defaultBarrageConfig();
        // composeType 2 with direction 1 gives the reversed two-line style.
        config.setComposeType(2);
        config.setDirection(1);
        save(rule(1, JSON.toJSONString(config)));
        post("com.example.chat", "Anna", "loads the rules");
        post("com.example.chat", "Anna", "opens the window");
        post("com.example.chat", "Anna", "two lines");
        // The item's danmaku keeps the title and the text as separate lines, in that order.
        List<?> items = ReflectionHelpers.getField(overlays().get(0), "items");
        assertArrayEquals(new String[]{"Anna", "two lines"}, ReflectionHelpers.<BaseDanmaku>getField(items.get(0), "danmaku").lines);
    }

    @Test
    public void jumpShowsTheControlBubbleThatOpensTheNotification() throws Exception {
        BarrageConfig config = new BarrageConfig();
        // No window-opening post follows the load, yet the bubble appears with the very next post.
        config.setJump(true);
        config.setDuration(30);
        save(rule(1, JSON.toJSONString(config)));
        post("com.example.chat", "Ben", "loads the rules");
        post("com.example.chat", "Ben", "see you at noon");

        ControlView control = null;
        for (View view : overlays()) {
            if (view instanceof ControlView) control = (ControlView) view;
        }
        assertNotNull(control);
        long now = SystemClock.uptimeMillis();
        // A tap at (10,10) with no move between down and up.
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("com.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());
        // The bubble removes itself after starting the content intent.
        assertFalse(overlays().contains(control));
    }

    @Test
    public void cancelRemovesTheNotification() throws Exception {
        save(rule(2, null));
        post("com.example.chat", "Cleo", "loads the rules");
        post("com.example.chat", "Cleo", "remove me");
        // Two notifications were added; only the matching one is gone, and the rule-loading one
        // stays.
        assertEquals(1, service.getActiveNotifications().length);
    }

    @Test
    public void muteSilencesTheRingerForFiveSeconds() throws Exception {
        save(rule(3, null));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        post("com.example.chat", "Dan", "loads the rules");
        post("com.example.chat", "Dan", "quiet please");
        // The ringer is silent as soon as the post has been handled.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Still silent at 4.9 s; the last 100 ms brings it back to normal at 5 s.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void openSendsTheNotificationsIntent() throws Exception {
        save(rule(4, null));
        post("com.example.chat", "Eve", "loads the rules");
        post("com.example.chat", "Eve", "open me");
        // The notification's content intent, com.example.OPEN, is started as an activity.
        assertEquals("com.example.OPEN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void copyPutsTheMatchOnTheClipboardAndAutoServicePastesIt() throws Exception {
        RuleConfig rule = rule(5, "Y");
        // A regex entry (true) for six digits; the clipboard gets the match, not the whole text.
        rule.setContains(new ArrayList<>(Collections.singletonList(new ContainBean("\\d{6}", true, 2, false))));
        save(rule);
        // The service must exist and be connected before the paste request arrives; its active
        // window holds one EditText.
        AutoService auto = Robolectric.buildService(AutoService.class).create().get();
        auto.onServiceConnected();
        AccessibilityNodeInfo root = node("android.widget.FrameLayout");
        AccessibilityNodeInfo field = node("android.widget.EditText");
        shadowOf(root).addChild(field);
        shadowOf(auto).setRootInActiveWindow(root);

        post("com.example.bank", "Bank", "loads the rules");
        post("com.example.bank", "Bank", "your code is 123456, valid 5 minutes");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The copy also starts AutoService; handing that intent to onStartCommand makes it paste.
        Intent paste = startedService(AutoService.class);
        auto.onStartCommand(paste, 0, 1);
        // The paste is ACTION_SET_TEXT on the field, carrying the copied code.
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) shadowOf(field).getPerformedActionsWithArgs().get(0).first);
        assertEquals("123456", shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getString(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
    }

    @Test
    public void speakSendsTheTextToTheSpeechSocketAndPlaysTheAnswer() throws Exception {
        // Stores a refresh token from a real login, so the handler can sign in on its own.
        MmkvStore.putString("REFRESH_TOKEN", login().getString("refresh_token"));
        SpeechConfig config = new SpeechConfig();
        config.setContentType(2);
        config.setVolume(60);
        save(rule(7, JSON.toJSONString(config)));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is 3 beforehand; the rule's volume 60 applies during speech, and 3 must
        // come back afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        AtomicInteger bytes = new AtomicInteger();
        // Counts the bytes written to any AudioTrack; the listener is static, so it is removed in
        // finally.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audioData, format) -> bytes.addAndGet(audioData.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            post("com.example.chat", "Fay", "loads the rules and signs in");
            // The rule-loading post also signs in and stores a token.
            assertFalse(MmkvStore.getString("token", "").isEmpty());
            post("com.example.chat", "Fay", "dinner is ready");
            // Done once audio has been written and the volume is back at 3.
            await(() -> bytes.get() > 0 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void soundPlaysForVipOnlyAndUnpaidIsRefused() throws Exception {
        SoundBean sound = new SoundBean();
        sound.setVolume(50);
        save(rule(9, JSON.toJSONString(sound)));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a duration of 300 ms, so playback ends after 300 ms of clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Records the shadow of each player that is created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        post("com.example.chat", "Gus", "loads the rules");

        // Without VIP the sound is refused with a toast, and no player is made.
        post("com.example.chat", "Gus", "ring for nobody");
        assertEquals("通知提示音功能现需要会员才可使用", ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());

        // Gives thirty days of VIP on the server, reads it back through a login and stores it
        // where the handler checks it.
        standIn.server.setVipTime("demo_user", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        MmkvStore.putLong("vip", login().getLongValue("vip_time"));
        post("com.example.chat", "Gus", "ring for the member");
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Volume 50 sets the music stream to half its maximum while the sound plays.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After the 300 ms the previous volume of 2 is restored.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void wallpaperShowsThroughMyServiceAndHides() throws Exception {
        RuleConfig wallpaper = new RuleConfig();
        // A plain RuleConfig used only to carry the wallpaper settings as JSON: alpha 50, width
        // 200, height 300.
        wallpaper.setEventExtra("{\"alpha\":50,\"width\":200,\"height\":300}");
        RuleConfig show = rule(14, JSON.toJSONString(wallpaper));
        // The show rule needs "show" in the text and the hide rule needs "hide"; "loads the rules"
        // holds neither.
        show.setContains(new ArrayList<>(Collections.singletonList(new ContainBean("show", false, 2, false))));
        save(show);
        RuleConfig hide = rule(13, null);
        hide.setContains(new ArrayList<>(Collections.singletonList(new ContainBean("hide", false, 2, false))));
        save(hide);
        // MyService is created before the show rule starts it; the test then hands over that
        // intent itself.
        MyService myService = Robolectric.buildService(MyService.class).create().get();
        post("com.example.chat", "Hal", "loads the rules");

        post("com.example.chat", "Hal", "show the wallpaper");
        // startedService finds the intent the show rule sent, and MyService then adds the
        // wallpaper window.
        myService.onStartCommand(startedService(MyService.class), 0, 1);
        View view = overlays().get(0);
        assertTrue(view instanceof MyImageView);
        // Alpha 50 becomes a window alpha of 0.5.
        assertEquals(0.5f, ((android.view.WindowManager.LayoutParams) view.getLayoutParams()).alpha, 0.001f);

        post("com.example.chat", "Hal", "hide the wallpaper");
        // The hide rule removes the wallpaper window again.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void vibratePlaysTheRulesWaveform() throws Exception {
        // The timings add up to 0+200+100+300 = 600 ms, the duration checked below.
        save(rule(17, "{\"timings\":[0,200,100,300],\"amplitudes\":[0,255,0,128]}"));
        post("com.example.chat", "Ida", "loads the rules");
        post("com.example.chat", "Ida", "buzz");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(600, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    @Config(shadows = SnoozeRecorder.class)
    public void snoozeRepeatsTheReminderAfterTheDelayUnlessItWasRemoved() throws Exception {
        save(rule(18, "200"));
        post("com.example.chat", "Jo", "loads the rules");
        StatusBarNotification removed = post("com.example.chat", "Jo", "never mind");
        // This removal is reported before any snooze falls due, so this notification must never be
        // snoozed.
        service.onNotificationRemoved(removed);
        StatusBarNotification kept = post("com.example.chat", "Jo", "remind me");
        await(() -> SnoozeRecorder.snoozed.contains(kept.getKey()));
        // Waits a little longer, so a late snooze of the removed notification would still show.
        Thread.sleep(100);
        assertEquals(Collections.singletonList(kept.getKey()), SnoozeRecorder.snoozed);
    }

    // helpers shared with the other tests of the pipeline

    /** The app's singletons (and utilcode's app) outlive a test; a new start has none. */
    public static void resetSingletons() {
        // Points utilcode at the current test's application.
        Utils.init(RuntimeEnvironment.getApplication());
        for (Class<?> c : Arrays.asList(ActionDispatcher.class, MusicNotificationHandler.class, EventRuleHandler.class,
                EventRuleManager.class, WallpaperWindow.class, EffectWindow.class, NodeInspector.class,
                SpeechManager.class, WebSocketClient.class)) {
            // Each listed class keeps its singleton in a static field named instance; setting it
            // to null drops it.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        MyApp.isReady = false;
    }

    /** Polls the condition, letting the main looper run, for up to 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses nanoTime, which wall-clock changes do not affect.
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            // Fails with an AssertionError after 10 s.
            if (System.nanoTime() > until) throw new AssertionError("timed out");
            Thread.sleep(10);
            // Lets main-thread work posted by background tasks run between polls; the condition is
            // checked first, so a condition that is already true returns at once.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The overlay windows the app has added. */
    public static List<View> overlays() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // Tests here read index 0 as the first window added and the last index as the newest.
        return windows.getViews();
    }

    /**
     * An active rule with the given action and extra; callers set apps, contents, event type and
     * class themselves.
     */
    public static RuleConfig rule(int action, String extra) {
        RuleConfig rule = new RuleConfig();
        rule.setAction(action);
        rule.setExtra(extra);
        rule.setActive(true);
        return rule;
    }

    public static void save(RuleConfig rule) {
        // Goes to the app database, which setUp empties, so only the test's own rules load.
        MyApp.getDatabase().ruleDao().insertRule(rule);
    }

    public static Intent startedService(Class<?> service) {
        Intent intent;
        // Drains the started-service queue; intents for other services found before the match are
        // consumed.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        }
        // No started intent was left for this class.
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    public static AccessibilityNodeInfo node(String className) {
        // Obtained without a window or connection; tests attach children and roots through
        // shadows.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        return node;
    }

    /** Signs demo_user in at the stand-in server; the answer holds the tokens and vip_time. */
    public static JSONObject login() {
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "password");
        form.put("username", "demo_user");
        form.put("password", "demo_pass");
        // blockingFirst waits for the reply on the calling thread.
        return ApiClient.create(ApiService.class).requestToken(form).blockingFirst().getData();
    }

    /** A player's media notification: a session, prev / toggle / next actions and the song. */
    /**
     * A player notification for the stand-in's song with lyrics. The lyric lines follow the wall
     * clock from the lookup on, so the slow first-time work (a request, inflating the lyric view)
     * is done before; the lyrics are shown on the main thread, as the app shows them, and
     * animations move only with the clock.
     */
    private void playTheToneWithLyrics() throws Exception {
        login();
        LayoutInflater.from(app).inflate(R.layout.music_renderer, null);
        ShadowChoreographer.setPaused(true);
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> AndroidSchedulers.from(Looper.getMainLooper()));
        try {
            post(player(R.drawable.avatar_chaoren));
        } finally {
            // Restores trampoline, so Rx main-thread work in later posts runs at once on the
            // posting thread.
            RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        }
    }

    /**
     * The two player notifications differ only in the toggle icon: avatar_chaoren is read as
     * playing and avatar_leishen as paused.
     */
    private Notification player(int toggleIcon) {
        return new Notification.Builder(app, "music").setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Test Tone").setContentText("Stand-in Band - Tones")
                .setLargeIcon(Icon.createWithResource(app, R.drawable.avatar_touxiang_1))
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent("com.example.OPEN"), 0))
                .addAction(action(R.drawable.avatar_touxiang_2, "pre", "com.example.PREV"))
                .addAction(action(toggleIcon, "toggle", "com.example.TOGGLE"))
                .addAction(action(R.drawable.avatar_touxiang_3, "next", "com.example.NEXT"))
                .setStyle(new Notification.MediaStyle().setMediaSession(new MediaSession(app, "player").getSessionToken()))
                .build();
    }

    private Notification.Action action(int icon, String title, String broadcast) {
        // Every PendingIntent uses request code 0; the intents differ by action, so they stay
        // distinct.
        return new Notification.Action.Builder(Icon.createWithResource(app, icon), title,
                PendingIntent.getBroadcast(app, 0, new Intent(broadcast), 0)).build();
    }

    /** A finger put down on the view, moved by (dx, dy) and lifted at once. */
    private static void swipe(View view, float dx, float dy) {
        // All events of a swipe share one timestamp, so the move has no duration.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 500, 0));
        // With no movement no MOVE is sent, so a (0,0) swipe is a plain tap.
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 500 + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 500 + dy, 0));
        // Idles 400 ms of clock before the caller checks what the gesture did.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** Posts as the system does: the notification is active, then the listener hears of it. */
    private StatusBarNotification post(String pkg, String title, CharSequence text) throws Exception {
        // A chat notification whose content intent is com.example.OPEN, the action the open and
        // jump tests expect.
        return post(pkg, new Notification.Builder(app, "chat").setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent("com.example.OPEN"), 0)).build());
    }

    private StatusBarNotification post(Notification playerNotification) throws Exception {
        // Player notifications come from com.netease.cloudmusic.
        return post("com.netease.cloudmusic", playerNotification);
    }

    private StatusBarNotification post(String pkg, Notification notification) throws Exception {
        // addActiveNotification returns the key, and the listener's active list then holds the
        // matching StatusBarNotification.
        String key = shadowOf(service).addActiveNotification(pkg, ++nextId, notification);
        StatusBarNotification sbn = null;
        for (StatusBarNotification active : service.getActiveNotifications()) {
            if (active.getKey().equals(key)) sbn = active;
        }
        // The posting work finishes on utilcode's cached pool; the count taken before the call
        // lets the wait end once one more task has completed.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadUtils.getCachedPool();
        long done = pool.getCompletedTaskCount();
        service.onNotificationPosted(sbn);
        // Assumes each post submits at least one task to that pool; if none is submitted, await
        // times out after 10 s.
        await(() -> pool.getCompletedTaskCount() > done);
        // Then runs the main-thread work that the task posted.
        ShadowLooper.idleMainLooper();
        return sbn;
    }

    /** The texts of the items the barrage view holds. */
    private static List<String> texts(DanmakuView view) {
        List<String> texts = new ArrayList<>();
        // Reads the view's private items list and each item's danmaku text by reflection.
        for (Object item : ReflectionHelpers.<List<?>>getField(view, "items")) {
            texts.add(String.valueOf(ReflectionHelpers.<BaseDanmaku>getField(item, "danmaku").text));
        }
        return texts;
    }

    /** The system's snooze, which an unbound listener can't reach. */
    @Implements(NotificationListenerService.class)
    public static class SnoozeRecorder extends ShadowNotificationListenerService {
        /**
         * A synchronized list, because snoozes may arrive off the test thread while the test reads
         * it; it is static, so it keeps keys across tests in one JVM.
         */
        static final List<String> snoozed = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected void snoozeNotification(String key, long durationMs) {
            // Records the key in place of the system's snooze.
            snoozed.add(key);
        }
    }
}
