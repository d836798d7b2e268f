/*
 * A holder that fastjson reads from and writes to a rule's eventExtra. It says how many hearts are
 * drawn, their size, colour, duration and offset.
 */
package com.velrimex.barrage.bean;

/**
 * Config of the heart-shoot fingertip effect, kept as JSON in the rule's eventExtra. color is ARGB,
 * duration in ms.
 */
public class HeartEffect {
    private String name;
    /**
     * The colour is packed ARGB in one int, so 0xFFFF0000 is opaque red.
     */
    private int color;
    /**
     * alpha is a separate field from the alpha byte inside color.
     */
    private int alpha;
    private int loveNum;
    private int loveSize;
    /**
     * duration is in milliseconds, so 1500 is one and a half seconds.
     */
    private int duration;
    /**
     * The accessor names getxOffset and setxOffset decide the JSON property name, so renaming them
     * can change the stored key and stop old rules from restoring these offsets.
     */
    private int xOffset;
    private int yOffset;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getLoveNum() {
        return loveNum;
    }

    public void setLoveNum(int loveNum) {
        this.loveNum = loveNum;
    }

    public int getLoveSize() {
        return loveSize;
    }

    public void setLoveSize(int loveSize) {
        this.loveSize = loveSize;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getxOffset() {
        return xOffset;
    }

    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }
}
