/*
 * Runs VideoWallpaper from both ends under Robolectric. Each test picks a video with
 * changeWallpaper, called from a plain activity, and checks that the live-wallpaper picker was
 * started. It then does the system's part itself: it builds the service, creates an engine and
 * gives it a surface. The engine's MediaPlayer is read by reflection, and ShadowMediaPlayer
 * reports its data source, looping, playing state and volume. Two tests empty the static
 * wallpaperPath field to see where the engine takes its path from.
 */
package com.velrimex.barrage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.velrimex.barrage.ui.fragment.ImageTypeFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import accessibility.MmkvStore;

/**
 * Applies the WallpaperService shadow declared in ImageTypeFragmentTest to every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageTypeFragmentTest.WallpaperService.class)
public class VideoWallpaperTest {

    /** What the system does once the user confirms the live wallpaper: it runs the service's engine on a surface. */
    private static MediaPlayer showOnHomeScreen() {
        WallpaperService service = Robolectric.setupService(VideoWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // The engine keeps its player in a private field named mediaPlayer, so this returns null
        // when the engine created no player.
        return ReflectionHelpers.getField(engine, "mediaPlayer");
    }

    @Test
    public void theChosenVideoLoopsMutedOnTheHomeScreen() {
        String video = "/sdcard/DCIM/barrage/wallpaper/waves.mp4";
        // Registers 4000 ms of media with no preparation delay for this path, so ShadowMediaPlayer
        // can accept it as a data source and prepare it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MmkvStore.putBoolean("volume", false);

        // As the wallpaper screen does it, from an activity.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The picker intent is only recorded by the shadow activity and is not run;
        // showOnHomeScreen does its work afterwards.
        new VideoWallpaper().changeWallpaper(screen, video);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());

        MediaPlayer player = showOnHomeScreen();
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(DataSource.toDataSource(video), shadow.getDataSource());
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
        // With the volume flag set to false, the player is expected to be silent, so its left
        // volume must be exactly 0.
        assertEquals(0f, shadow.getLeftVolume(), 0f);
    }

    @Test
    public void theChosenVideoStillPlaysWhenTheSystemRestartsTheWallpaperProcess() {
        String video = "/sdcard/DCIM/barrage/wallpaper/rain.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(4000, 0));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new VideoWallpaper().changeWallpaper(screen, video);

        // a new process starts with the static path empty
        ReflectionHelpers.setStaticField(VideoWallpaper.class, "wallpaperPath", null);
        // Since the static field is now null, the engine has to get the path from what
        // changeWallpaper stored somewhere else; the data-source check proves it found rain.mp4.
        MediaPlayer player = showOnHomeScreen();
        assertEquals(DataSource.toDataSource(video), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void withoutAChosenVideoTheEngineAsksToSetItAgain() {
        ReflectionHelpers.setStaticField(VideoWallpaper.class, "wallpaperPath", null);
        // With no path anywhere, the engine is expected to make no player, so the reflected field
        // stays null.
        assertEquals(null, showOnHomeScreen());
        // Runs pending main-looper work so that a toast posted by the engine is shown before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("壁纸路径错误，请重新设置", ShadowToast.getTextOfLatestToast());
    }
}
