/*
 * Plays one sound at a time through a single shared player. The file path picks the source, the
 * bean's channel picks the output stream, and the bean can also set that stream's volume while the
 * sound plays. play() records the stream's current volume and applies the bean's percentage, then
 * the stop, error or completion callback puts the recorded volume back. getMaxVolume and
 * getCurrentVolume read a stream through the audio service and give 0 on failure; setVolume writes
 * a stream and reports failures to the crash reporter.
 */
package com.velrimex.barrage.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.velrimex.barrage.MyApp;
import com.velrimex.barrage.bean.SoundBean;
import com.tencent.bugly.crashreport.CrashReport;

public class AudioPlayerUtils {
    /**
     * The one player shared by every play() call. Completion and a failed data source set it back
     * to null, so the next call builds a fresh one.
     */
    private static StopNotifyMediaPlayer player;

    /**
     * Returns 0 when the audio service is missing or throws, so a volume scaled from it also comes
     * out as 0.
     */
    public static int getMaxVolume(Context context, int streamType) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                return audioManager.getStreamMaxVolume(streamType);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static int getCurrentVolume(Context context, int streamType) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                return audioManager.getStreamVolume(streamType);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Playback is asynchronous: this returns right after prepareAsync, and the prepared callback
     * starts the sound.
     */
    public static void play(SoundBean soundBean, String filePath) {

        if (player == null) {
            player = new StopNotifyMediaPlayer();
        } else {
            // stop() first runs the previous sound's stop listener, which restores the volume that
            // sound changed. Because of this order, the current volume read below is the user's
            // level and not the previous sound's scaled level.
            player.stop();
            player.reset();
        }

        try {
            // A null or empty path plays the bundled asset. A path starting with a slash goes to
            // the file setter, and every other string, http or not, is parsed as a Uri.
            if (TextUtils.isEmpty(filePath)) {
                AssetFileDescriptor afd = MyApp.getInstance().getAssets().openFd("ado.mp3");
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                if (filePath.startsWith("/")) {
                    player.setDataSource(filePath);
                } else if (filePath.startsWith("http")) {
                    player.setDataSource(MyApp.getInstance(), Uri.parse(filePath));
                } else {
                    player.setDataSource(MyApp.getInstance(), Uri.parse(filePath));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A released player cannot be reused, so it is dropped. No stream volume has been
            // changed yet at this point, so there is nothing to restore.
            player.release();
            player = null;
            return;
        }

        // Below Lollipop the system stream is used
        int channelId = AudioManager.STREAM_SYSTEM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Channel 1 maps to ring, 2 to alarm, 3 to notification, and any other value to media.
            // The stream type drives the volume calls and the attributes route the audio.
            switch (soundBean.getChannel()) {
                case 1:
                    channelId = AudioManager.STREAM_RING;
                    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                    break;
                case 2:
                    channelId = AudioManager.STREAM_ALARM;
                    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                    break;
                case 3:
                    channelId = AudioManager.STREAM_NOTIFICATION;
                    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    break;
                default:
                    channelId = AudioManager.STREAM_MUSIC;
                    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
                    break;
            }
        }
        final int finalStreamType = channelId;

        int initVolume = getCurrentVolume(MyApp.getInstance(), channelId);
        // A volume of 200 leaves the stream volume unchanged
        if (soundBean.getVolume() != 200) {
            // Gives a percentage of the stream maximum, truncated: a maximum of 15 and a volume of
            // 60 give 15 * 60 / 100 = 9.
            int playVolume = (int) (getMaxVolume(MyApp.getInstance(), channelId) * soundBean.getVolume() / 100f);
            setVolume(MyApp.getInstance(), channelId, playVolume);
        }

        player.setLooping(false);
        player.setOnPreparedListener(mp -> player.start());
        player.setOnStopListener(() -> {
            if (soundBean.getVolume() != 200) {
                setVolume(MyApp.getInstance(), finalStreamType, initVolume);
            }
        });
        // Returning false makes the player go on to call the completion listener, which restores
        // the volume again and releases the player.
        player.setOnErrorListener((mp, what, extra) -> {
            if (soundBean.getVolume() != 200) {
                setVolume(MyApp.getInstance(), finalStreamType, initVolume);
            }
            return false;
        });

        // Releasing here ends the shared instance, so the next play() takes the creation branch
        // instead of stop and reset.
        player.setOnCompletionListener(mp -> {
            if (soundBean.getVolume() != 200) {
                setVolume(MyApp.getInstance(), finalStreamType, initVolume);
            }
            player.release();
            player = null;
        });
        // Prepared only once every listener is set: on a worker thread the prepared callback may
        // otherwise reach the main looper before the listener that starts playback.
        player.prepareAsync();
    }


    /**
     * Flags of 0 show no volume UI and play no sound. A missing audio service ends up in the catch
     * and is reported rather than thrown.
     */
    public static void setVolume(Context context, int channel, int volume) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(channel, volume, 0);
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
    }
}
