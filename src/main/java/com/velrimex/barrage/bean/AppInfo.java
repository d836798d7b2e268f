/*
 * A mutable holder passed between the app pickers and stored rules. The constructors cover list
 * building, with or without an icon. fastjson fills it through the no-argument constructor and the
 * setters when a rule's apps are read back.
 */
package com.velrimex.barrage.bean;

import android.graphics.drawable.Drawable;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * An installed app as the pickers list it and as rules store it (JSON in RuleConfig.apps). The icon
 * is only for showing the list, so it stays out of the JSON.
 */
public class AppInfo {
    /**
     * With both directions off, a restored AppInfo always has a null icon until the caller sets
     * one again.
     */
    @JSONField(serialize = false, deserialize = false)
    private Drawable icon;
    private String appName;
    private String packageName;
    private boolean checked;
    /**
     * No constructor sets versionName, so only setVersionName fills it.
     */
    private String versionName;

    /**
     * fastjson needs this no-argument constructor to build instances from JSON.
     */
    public AppInfo() {
    }

    /**
     * checked stays false and versionName stays null.
     */
    public AppInfo(Drawable icon, String appName, String packageName) {
        this.icon = icon;
        this.appName = appName;
        this.packageName = packageName;
    }

    /**
     * Name first, unlike the three-argument form below, which takes the package first.
     */
    public AppInfo(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    /**
     * The argument order is package, name, checked. Swapping the two strings still compiles, so
     * check the call sites.
     */
    public AppInfo(String packageName, String appName, boolean checked) {
        this.packageName = packageName;
        this.appName = appName;
        this.checked = checked;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * checked has a getter and setter like the other fields, so it is written to the JSON and a
     * stored app keeps its selection.
     */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
