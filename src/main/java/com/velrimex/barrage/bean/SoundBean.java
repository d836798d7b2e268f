/*
 * A holder shared by two settings screens and stored as JSON. Every field defaults to 0 or null,
 * so a fresh bean means always, volume 0, the media channel and no delay.
 */
package com.velrimex.barrage.bean;

/**
 * Sound settings shared by the sound action and SpeechConfig, kept as JSON in the rule's extra.
 * timeFlag: 0 always, 1 only inside the start..end window, 2 only outside it. volume is a percentage,
 * 200 leaves the volume as it is. channel: 1 ring, 2 alarm, 3 notification, else media. delay counts
 * steps of 50 ms.
 */
public class SoundBean {
    /**
     * Example: timeFlag 1 with 22:00 to 06:00 plays only inside that window, and timeFlag 2 plays
     * only outside it. With 0, the four time fields are not consulted.
     */
    private int timeFlag;
    private String name;
    /**
     * The default 0 is a volume of zero percent, not "leave as is". Only 200 leaves the volume
     * unchanged.
     */
    private int volume;
    /**
     * channel 0, the default, falls in the else case, so an unset channel means media.
     */
    private int channel;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /**
     * delay 4 means 4 × 50 = 200 ms, and 0 means no wait.
     */
    private int delay;
    private String filePath;

    public int getTimeFlag() {
        return timeFlag;
    }

    public void setTimeFlag(int timeFlag) {
        this.timeFlag = timeFlag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
