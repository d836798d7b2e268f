/*
 * Carries speech settings on top of whatever SoundBean holds: text with an integer type tag, a
 * voicer string, and three integer settings named rate, speed and intonation. Setters store values
 * as given, with no range checks. Unset ints read as 0 and unset strings as null.
 */
package com.velrimex.barrage.bean;

public class SpeechConfig extends SoundBean {
    private int contentType;
    private String content;
    private String voicer;
    private int rate;
    private int speed;
    private int intonation;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getIntonation() {
        return intonation;
    }

    public void setIntonation(int intonation) {
        this.intonation = intonation;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getVoicer() {
        return voicer;
    }

    public void setVoicer(String voicer) {
        this.voicer = voicer;
    }
}
