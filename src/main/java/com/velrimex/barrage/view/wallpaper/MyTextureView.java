/*
 * Plays a looping video wallpaper on a TextureView with one reused MediaPlayer and sets its volume
 * from a rule config. applyRule stores the video URI from the config's event class. The first call
 * creates the player and registers the surface listener, and playback begins once the texture
 * surface is available; later calls restart playback at once. Completion restarts the same URI,
 * and destroying the texture or calling release frees the player, so the next start builds a new
 * one.
 */
package com.velrimex.barrage.view.wallpaper;

import rule.BarrageWindowManager;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.alibaba.fastjson.JSON;
import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.WallpaperBean;
import com.velrimex.barrage.utils.AudioPlayerUtils;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * 使用 TextureView + MediaPlayer 播放视频
 */
public class MyTextureView extends TextureView implements BarrageWindowManager {

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String dataUri;
    /**
     * Volume given to a newly created player; 0 mutes and 1 is full player volume.
     */
    private float playerVolume = 0f;

    public MyTextureView(Context context) {
        this(context, null);
    }


    public MyTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void setupSurfaceListener() {
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                // Keeps an existing Surface; a new one is wrapped only when none is held.
                if (surface == null) {
                    surface =  new Surface(st);
                }
                startPlayback();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                if (surface != null) {
                    surface = null;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
    }

    private void startPlayback() {
        // The player is null here after the texture was destroyed, so it is rebuilt before use.
        if (mediaPlayer == null) {
            initPlayer();
        }
        try {
            // Without a surface nothing starts; onSurfaceTextureAvailable calls back in once one
            // exists.
            if (surface != null) {
                // reset returns the player to the idle state, which setDataSource needs after an
                // earlier source or an error.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(MyApp.getInstance(), Uri.parse(dataUri));
                mediaPlayer.setSurface(surface);
                mediaPlayer.prepareAsync();
            }
        }catch (Exception e){
            // Failures such as a bad URI are reported to Bugly rather than thrown.
            CrashReport.postCatchedException(e);
        }
    }

    @Override
    public void applyRule(RuleConfig config) {

        // An empty event class leaves the current source and volume untouched.
        if (!TextUtils.isEmpty(config.getEventClass())) {
            dataUri = config.getEventClass();
            if (mediaPlayer == null) {
                initPlayer();
                setupSurfaceListener();
            }else {
                startPlayback();
            }

            // No extra JSON means muted playback.
            if (TextUtils.isEmpty(config.getEventExtra())) {
                playerVolume = 0f;
                mediaPlayer.setVolume(0f, 0f);
                return;
            }
            WallpaperBean wallpaperBean = JSON.parseObject(config.getEventExtra(), WallpaperBean.class);
            new StringBuilder().append(" value  ").append(wallpaperBean.getVolume());
            if (wallpaperBean.getVolume() == 0) {
                playerVolume = 0f;
                mediaPlayer.setVolume(0f, 0f);
            }else if (wallpaperBean.getVolume()== -1){
                playerVolume = 1f;
                mediaPlayer.setVolume(1, 1);
            }else {
                // Any other value runs the player at full volume and is taken as a percentage of
                // the system music stream's maximum: 50 with a maximum of 15 gives 7.5, truncated
                // to 7.
                playerVolume = 1f;
                mediaPlayer.setVolume(1f, 1f);
                int max =  AudioPlayerUtils.getMaxVolume(MyApp.getInstance(), AudioManager.STREAM_MUSIC);
                new StringBuilder().append("max ").append(max).append(" value  ").append(wallpaperBean.getVolume()).append("  int ").append(wallpaperBean.getVolume() / 100.0f * max);
                AudioPlayerUtils.setVolume(MyApp.getInstance(), AudioManager.STREAM_MUSIC, (int) ( wallpaperBean.getVolume() / 100.0f * max ));
            }
        }

    }

    public void initPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(false);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer player) {
                    MyTextureView.this.mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    startPlayback();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer player, int i, int i1) {
                    // Returning false after the reset makes MediaPlayer call the completion
                    // listener, which sets the source again and retries playback.
                    MyTextureView.this.mediaPlayer.reset();
                    return false;
                }
            });
            // The player starts at the last volume set by applyRule, muted if none was set.
            mediaPlayer.setVolume(playerVolume, playerVolume);
        }
    }

    @Override
    public void release() {
        // Both the Surface and the player are released and cleared, so a later applyRule sets them
        // up from scratch.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }



}
