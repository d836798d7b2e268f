/*
 * Checks that a music player's notification leads to a lyric lookup and a lyric window showing one
 * of the song's lines. It covers both the case where the artist is known and the case where only
 * the song name matches. Each test clears the lyric singletons, hands one notification straight to
 * MusicNotificationHandler and then reads the window manager's views.
 */
package com.velrimex.barrage.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.StandInRule;
import com.velrimex.barrage.view.LyricView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** A playing song's notification looks its lyrics up on the stand-in server, which holds "晨光" by "替身乐队". */
@RunWith(RobolectricTestRunner.class)
public class LyricLookupTest {
    /**
     * Set up once for the class; the lyric lookups in these tests are answered by the server it
     * runs.
     */
    @ClassRule
    public static final StandInRule standIn = new StandInRule();
    /**
     * The song's lines; the window shows whichever line is current when it is read, so the tests
     * accept any of them.
     */
    private static final List<String> LINES = Arrays.asList("清晨的风吹过窗台", "一缕光落在桌面", "新的一天又开始", "我们慢慢走向前");

    @Before
    public void freshSingletons() {
        // both keep state (the last song looked up, the lyric window) across tests in one JVM
        ActionDispatcher.getInstance().releaseLyric();
        // Cleared only after releaseLyric has run on the old dispatcher, which is the instance
        // holding the lyric window.
        ReflectionHelpers.setStaticField(MusicNotificationHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(ActionDispatcher.class, "instance", null);
    }

    @Test
    public void aPlayingSongsLyricsAreLookedUpAndShown() {
        // The content text holds artist and album split by " - "; here the artist holds the song.
        play("晨光", "替身乐队 - 晨光专辑");
        assertTrue(LINES.contains(lyricWindow().getText().toString()));
    }

    @Test
    public void aSongNotFoundUnderItsArtistIsLookedUpByNameAlone() {
        // the server holds no "晨光" by this artist: the lookup fails over to the name-only one
        play("晨光", "翻唱歌手 - 翻唱合集");
        assertTrue(LINES.contains(lyricWindow().getText().toString()));
    }

    /** QQ Music's player notification, as the notification listener hands it on. */
    private static void play(String song, String text) {
        Context app = MyApp.getInstance();
        PendingIntent next = PendingIntent.getBroadcast(app, 0, new Intent("next"), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(app, "music")
                .setContentTitle(song)
                .setContentText(text)
                .addAction(new Notification.Action.Builder(null, "下一首", next).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(new MediaSession(app, "player").getSessionToken()))
                .build();
        // Posted under com.tencent.qqmusic's package and the current process's uid and user.
        StatusBarNotification sbn = new StatusBarNotification("com.tencent.qqmusic", "com.tencent.qqmusic", 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // Only built, not created; the handler receives it as an argument.
        NotifyService service = Robolectric.buildService(NotifyService.class).get();
        MusicNotificationHandler.getInstance().onNotificationPosted(service, sbn);
    }

    private static LyricView lyricWindow() {
        // Every view added through the application's window manager; if several are LyricViews,
        // the last one wins.
        ShadowWindowManagerImpl windows = Shadow.extract(MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE));
        LyricView found = null;
        for (View view : windows.getViews()) {
            if (view instanceof LyricView) found = (LyricView) view;
        }
        // Fails when no lyric window was added at all.
        assertNotNull(found);
        return found;
    }
}
