/*
 * A MediaPlayer that lets callers run code each time stop() is called, just before the player
 * stops.
 */
package com.velrimex.barrage.utils;

import android.media.MediaPlayer;

public class StopNotifyMediaPlayer extends MediaPlayer {

    private OnStopListener stopListener;

    public StopNotifyMediaPlayer() {
        super();
    }

    public void setOnStopListener(OnStopListener listener) {
        this.stopListener = listener;
    }

    /**
     * The listener runs before super.stop(), so it fires even when stopping then throws for a bad
     * state.
     */
    @Override
    public void stop() throws IllegalStateException {
        if (null != stopListener) {
            stopListener.onStop();
        }
        super.stop();
    }

    public interface OnStopListener {

        void onStop();

    }

}
