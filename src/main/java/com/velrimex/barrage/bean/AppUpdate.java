/*
 * Holds the data for one available update: version text, notes, a download link, the app code and
 * name, a force flag and a size. Every field is stored and returned exactly as given, with no
 * parsing or checks.
 */
package com.velrimex.barrage.bean;

public class AppUpdate {

    private String updateContent;
    /**
     * The version is plain text, so any ordering of versions has to be done by the caller.
     */
    private String version;
    private String apkUrl;
    private String appCode;
    private String appName;
    /**
     * The force flag reads false until it is set.
     */
    private boolean forceUpdate;

    /**
     * The size is an int, so it cannot go above 2147483647, and this class does not fix its unit.
     */
    private int apkSize;

    public int getApkSize() {
        return apkSize;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getAppName() {
        return appName;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public String getVersion() {
        return version;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setApkSize(int apkSize) {
        this.apkSize = apkSize;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
