/*
 * A two-field holder for one personal-tab row. icon is a drawable resource id, and 0 means none
 * was set.
 */
package com.velrimex.barrage.bean;

/**
 * One entry of the personal tab's list: title and icon (drawable res).
 */
public class PersonalBean {
    private String title;
    private int icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
