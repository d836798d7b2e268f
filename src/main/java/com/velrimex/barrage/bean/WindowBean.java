/*
 * Holds window appearance values: a float border size, a float icon size, a left/top position and
 * an int border color. It only stores these values, so their units and ranges come from the code
 * that fills and reads them. Every field starts at 0.
 */
package com.velrimex.barrage.bean;

public class WindowBean {
    private float borderSize;
    private int borderColor;
    private float iconSize;
    private float left;
    private float top;

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getBorderSize() {
        return borderSize;
    }

    public void setBorderSize(float borderSize) {
        this.borderSize = borderSize;
    }

    public float getIconSize() {
        return iconSize;
    }

    public void setIconSize(float iconSize) {
        this.iconSize = iconSize;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }
}
