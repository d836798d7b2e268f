/*
 * Holds one rule as a row of the RuleConfig table: match text and options, a list of contain
 * entries, a list of apps, an action with its extra text, and event fields. Room maps each
 * annotated field to the named column. The two lists go through ListConverters and are stored as
 * JSON text, and the boxed Integer fields are the columns that allow NULL. Three getters turn a
 * missing number into 0 as they read it.
 */
package com.velrimex.barrage.bean;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

@Entity
public class RuleConfig {
    @ColumnInfo(name = "content")
    private String content;
    /**
     * Stored as a JSON array in a TEXT column; the converter writes this list exactly as given.
     */
    @ColumnInfo(name = "contains")
    private List<ContainBean> contains;
    /**
     * Also stored as JSON text, but the saved JSON is built from new AppInfo objects holding only
     * the package name and app name, so other values set on these objects are not kept across a
     * reload.
     */
    @ColumnInfo(name = "apps")
    private List<AppInfo> apps;
    @ColumnInfo(name = "action")
    private int action;
    @ColumnInfo(name = "extra")
    private String extra;
    /**
     * Boxed Integer, so this column allows NULL, unlike the int and boolean columns, which the
     * table declares NOT NULL.
     */
    @ColumnInfo(name = "eventType")
    private Integer eventType;
    @ColumnInfo(name = "delay")
    private Integer delay;
    @ColumnInfo(name = "ruleType")
    private Integer ruleType;
    @ColumnInfo(name = "isActive")
    private boolean isActive;
    @ColumnInfo(name = "eventClass")
    private String eventClass;
    @ColumnInfo(name = "eventExtra")
    private String eventExtra;
    @ColumnInfo(name = "phoneName")
    private String phoneName;
    @ColumnInfo(name = "isAllContain")
    private boolean isAllContain;
    @ColumnInfo(name = "appFrom")
    private boolean appFrom;
    /**
     * Room treats 0 as unset on insert and lets SQLite assign the next AUTOINCREMENT id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    @Ignore
    private String copy;

    public List<ContainBean> getContains() {
        return contains;
    }

    public void setContains(List<ContainBean> contains) {
        this.contains = contains;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public boolean isAllContain() {
        return isAllContain;
    }

    public void setAllContain(boolean allContain) {
        isAllContain = allContain;
    }

    public boolean isAppFrom() {
        return appFrom;
    }

    public void setAppFrom(boolean appFrom) {
        this.appFrom = appFrom;
    }

    public String getCopy() {
        return copy;
    }

    public void setCopy(String copy) {
        this.copy = copy;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Replaces a null with 0 in the field itself, not only in the return value. Room reads the
     * private field through this getter, so a row saved after this call stores 0 where it held
     * NULL. The getDelay and getRuleType getters behave the same way.
     */
    public Integer getEventType() {
        if (eventType == null) {
            eventType = 0;
        }
        return eventType;
    }

    public void setEventType(Integer eventType) {
        this.eventType = eventType;
    }

    public Integer getDelay() {
        if (delay == null) {
            delay = 0;
        }
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public Integer getRuleType() {
        if (ruleType == null) {
            ruleType = 0;
        }
        return ruleType;
    }

    public void setRuleType(Integer ruleType) {
        this.ruleType = ruleType;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getEventClass() {
        return eventClass;
    }

    public void setEventClass(String eventClass) {
        this.eventClass = eventClass;
    }

    public String getEventExtra() {
        return eventExtra;
    }

    public void setEventExtra(String eventExtra) {
        this.eventExtra = eventExtra;
    }
}
