/*
 * Pairs an int amplitude value with a long time value; both start at 0 and are stored without
 * checks.
 */
package com.velrimex.barrage.bean;

public class VibrateBean {
    private int amplitudes;
    private long time;

    public int getAmplitudes() {
        return amplitudes;
    }

    public void setAmplitudes(int amplitudes) {
        this.amplitudes = amplitudes;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
