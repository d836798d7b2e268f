/*
 * A holder for the transparent wallpaper window. It has two rectangles, one per orientation, each
 * given as left, top, width and height in px.
 */
package com.velrimex.barrage.bean;

/**
 * The transparent wallpaper's window, kept as JSON in the rule's eventExtra: portrait and landscape
 * rectangles in px, alpha in percent, volume 0 mute, -1 follow the system, else percent.
 */
public class WallpaperBean {
    private String name;
    /**
     * Example: left 0, top 200, width 1080 and height 600 cover x from 0 to 1080 and y from 200 to
     * 800.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * The landscape fields default to 0, so a bean saved with only portrait values has an empty
     * landscape window.
     */
    private int landscapeLeft;
    private int landscapeTop;
    private int landscapeWidth;
    private int landscapeHeight;
    /**
     * alpha is in percent, so 50 is half transparent and 100 is opaque.
     */
    private int alpha;
    /**
     * volume takes one of three meanings by value: 0 mutes, -1 follows the system, and anything
     * else is a percentage such as 80. A default bean has 0 and so is muted.
     */
    private int volume;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLandscapeLeft() {
        return landscapeLeft;
    }

    public void setLandscapeLeft(int landscapeLeft) {
        this.landscapeLeft = landscapeLeft;
    }

    public int getLandscapeTop() {
        return landscapeTop;
    }

    public void setLandscapeTop(int landscapeTop) {
        this.landscapeTop = landscapeTop;
    }

    public int getLandscapeWidth() {
        return landscapeWidth;
    }

    public void setLandscapeWidth(int landscapeWidth) {
        this.landscapeWidth = landscapeWidth;
    }

    public int getLandscapeHeight() {
        return landscapeHeight;
    }

    public void setLandscapeHeight(int landscapeHeight) {
        this.landscapeHeight = landscapeHeight;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
