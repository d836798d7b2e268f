/*
 * Holds the display settings for one GIF, including a path and name, an alpha, x and y offsets,
 * timing values, a one-play flag and a size. Every value is stored and returned as given.
 */
package com.velrimex.barrage.bean;

public class GifEffect {

    /**
     * Each int field is 0 until set, so an effect that was never configured has an alpha, speed
     * and size of 0.
     */
    private int alpha;
    private String gifPath;
    private String name;
    /**
     * The accessor names getxOffset and setxOffset follow the JavaBeans rule for a field whose
     * second letter is upper case. Because of this, tools that map properties by name still find
     * xOffset and yOffset.
     */
    private int xOffset;
    private int yOffset;
    private int duration;
    private boolean onePlay;
    private int playSpeed;
    private int imageSize;

    public int getAlpha() {
        return alpha;
    }

    public int getDuration() {
        return duration;
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getPlaySpeed() {
        return playSpeed;
    }

    public int getxOffset() {
        return xOffset;
    }

    public int getyOffset() {
        return yOffset;
    }

    public String getGifPath() {
        return gifPath;
    }

    public String getName() {
        return name;
    }

    public boolean isOnePlay() {
        return onePlay;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setGifPath(String gifPath) {
        this.gifPath = gifPath;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnePlay(boolean onePlay) {
        this.onePlay = onePlay;
    }

    public void setPlaySpeed(int playSpeed) {
        this.playSpeed = playSpeed;
    }

    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }
}
