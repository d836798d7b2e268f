/*
 * Holds a list of AppInfo entries and a boolean flag. Both are read and written through plain
 * accessors with no checks, and the list starts as null.
 */
package com.velrimex.barrage.bean;

import java.util.List;

public class AppExtra {

    private boolean isFrom;
    private List<AppInfo> appList;

    public List<AppInfo> getAppList() {
        return appList;
    }

    public boolean isFrom() {
        return isFrom;
    }

    public void setAppList(List<AppInfo> appList) {
        this.appList = appList;
    }

    public void setFrom(boolean from) {
        isFrom = from;
    }
}
