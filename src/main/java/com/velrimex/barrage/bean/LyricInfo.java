/*
 * Pairs one lyric text with its start time as a long. Nothing here fixes the time unit or keeps
 * entries in order.
 */
package com.velrimex.barrage.bean;

public class LyricInfo {

    /**
     * 歌词内容
     */
    private String text;
    /**
     * 歌词开始的时间
     */
    private long startTime;

    public long getStartTime() {
        return startTime;
    }

    public String getText() {
        return text;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setText(String text) {
        this.text = text;
    }
}
