/*
 * Plain holder for an int status and three strings named audio, ced and spell, read and written
 * only through its getters and setters. SpeechResponse nests it as its data payload.
 */
package com.velrimex.barrage.bean;

public class SpeechData {
    private int status;
    private String audio;
    private String ced;
    private String spell;

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getCed() {
        return ced;
    }

    public void setCed(String ced) {
        this.ced = ced;
    }

    public String getSpell() {
        return spell;
    }

    public void setSpell(String spell) {
        this.spell = spell;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
