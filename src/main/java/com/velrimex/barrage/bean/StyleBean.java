/*
 * A three-field holder for a selectable barrage style. type picks how the barrage is drawn, and
 * res is only its preview.
 */
package com.velrimex.barrage.bean;

/**
 * One barrage style to choose: preview (drawable res), title and type (0 bubble, 1 icon, 2 outlined text).
 */
public class StyleBean {
    private int res;
    private String title;
    /**
     * type 0, the default, means bubble. Values other than 0, 1 or 2 are stored as given.
     */
    private int type;

    public int getRes() {
        return res;
    }

    public void setRes(int res) {
        this.res = res;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
