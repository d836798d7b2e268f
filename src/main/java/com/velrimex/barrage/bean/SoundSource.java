/*
 * A holder for one listed sound. soundUrl comes from the server, while filePath and check are
 * filled on the device and stay null or false in a fresh answer.
 */
package com.velrimex.barrage.bean;

/**
 * A notification sound the server lists. soundUrl is the OSS key; filePath is the local copy once
 * downloaded. isVip is an int, compare it as a number.
 */
public class SoundSource {
    private String content;
    private String name;
    private String soundUrl;
    /**
     * filePath is null until a download sets it, so a null value means the sound has not been
     * fetched yet.
     */
    private String filePath;
    /**
     * A VIP test reads it as a number, for example isVip != 0.
     */
    private int isVip;
    /**
     * check marks the chosen sound in a list and defaults to false.
     */
    private boolean check;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSoundUrl() {
        return soundUrl;
    }

    public void setSoundUrl(String soundUrl) {
        this.soundUrl = soundUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
