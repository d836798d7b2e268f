/*
 * Plays a chosen video file as a looping live wallpaper. changeWallpaper clears the current
 * wallpaper, records the path in the static field and in MmkvStore under "wallpaperPath", then
 * opens the system live-wallpaper screen aimed at this service. Each engine reads that path when
 * its surface is created, using the stored copy if the static field is empty, and plays the video
 * on the surface with a MediaPlayer. Playback pauses and resumes with visibility, and the player
 * is released when the surface is destroyed.
 */
package com.velrimex.barrage.service;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import accessibility.MmkvStore;
import accessibility.ToastUtil;

import java.io.IOException;

public class VideoWallpaper extends WallpaperService {

    // Video file played by the engine once its surface is created
    private static String wallpaperPath;

    public void changeWallpaper(Context context, String path) {
        try {
            // A failure to clear is only printed, so the path is still saved and the
            // live-wallpaper screen still opens.
            context.clearWallpaper();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set this before startActivity: engines read the static path only in onSurfaceCreated,
        // and every engine shares it. It is stored too, for an engine that starts in a new process.
        wallpaperPath = path;
        MmkvStore.putString("wallpaperPath", path);
        // The component extra preselects this service in the system screen rather than leaving the
        // user to pick it.
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(context, VideoWallpaper.class));
        context.startActivity(intent);
    }

    @Override
    public Engine onCreateEngine() {
        // Each engine gets its own MediaPlayer, but all engines read the one static path.
        return new VideoWallpaperEngine();
    }

    class VideoWallpaperEngine extends Engine {

        /**
         * Stays null until a surface is created with a non-empty path, and is null again after the
         * surface is destroyed; onVisibilityChanged does nothing while it is null.
         */
        private MediaPlayer mediaPlayer;

        VideoWallpaperEngine() {
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            if (TextUtils.isEmpty(wallpaperPath)) {
                // Covers an engine whose process never ran changeWallpaper, so the static field is
                // empty and only the stored value survives.
                wallpaperPath = MmkvStore.getString("wallpaperPath", null);
            }

            if (TextUtils.isEmpty(wallpaperPath)) {
                // Without a path the engine shows a long toast and never creates a player, so
                // later visibility changes do nothing.
                ToastUtil.showLong("壁纸路径错误，请重新设置");
                return;
            }

            mediaPlayer = new MediaPlayer();
            // The surface is attached before prepare, so decoded frames draw straight onto the
            // wallpaper.
            mediaPlayer.setSurface(holder.getSurface());
            try {
                mediaPlayer.setDataSource(wallpaperPath);
                mediaPlayer.setLooping(true);
                // A stored "volume" of true plays both channels at full level (1, 1); false or a
                // missing key mutes both (0, 0).
                if (MmkvStore.getBoolean("volume", false)) {
                    mediaPlayer.setVolume(1, 1);
                } else {
                    mediaPlayer.setVolume(0, 0);
                }
                // prepare runs synchronously on this callback; if it or setDataSource throws
                // IOException, the error is only printed and start is skipped.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer != null) {
                // Releasing and clearing the field keeps a later visibility callback from touching
                // a freed player.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (mediaPlayer == null) {
                return;
            }

            // start after pause resumes from the paused position instead of restarting the video.
            if (visible) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
    }
}
