package com.velrimex.barrage.bean;

/**
 * Mutable holder for one rule's values. The getters and setters below read and write each field
 * directly. They do no checking, so any range or format rule has to be enforced by the code that
 * fills or reads an instance.
 */
public class RuleMould {
    /**
     * Until a setter runs, each int field reads as 0 and each String field as null. A fresh
     * instance therefore looks the same as one explicitly set to those values.
     */
    private int id ;
    private int userId ;
    private int action ;
    private String phoneName ;
    private int eventType ;
    private String description ;
    /**
     * appList and containList are single Strings stored exactly as given. Nothing here splits or
     * parses them into separate entries.
     */
    private String appList ;
    /**
     * isActive, isAllContain and isVip are kept as int, not boolean. They can hold any int value,
     * because the class never limits them to 0 or 1.
     */
    private int isActive ;
    private int appFrom ;
    private String title ;
    private String content ;
    private String containList ;
    private int isAllContain ;
    private String extra ;
    private int isVip ;
    /**
     * Each getter returns the stored value as is, so the String getters can return null.
     */
    public int getAction() {
        return action;
    }

    public int getAppFrom() {
        return appFrom;
    }

    public String getAppList() {
        return appList;
    }

    public String getContainList() {
        return containList;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public int getEventType() {
        return eventType;
    }

    public String getExtra() {
        return extra;
    }

    public int getId() {
        return id;
    }

    public int getIsActive() {
        return isActive;
    }

    public int getIsAllContain() {
        return isAllContain;
    }

    public int getIsVip() {
        return isVip;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public String getTitle() {
        return title;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Each setter overwrites its field with no side effect. If a field is set twice, only the last
     * value is kept.
     */
    public void setAction(int action) {
        this.action = action;
    }

    public void setAppFrom(int appFrom) {
        this.appFrom = appFrom;
    }

    public void setAppList(String appList) {
        this.appList = appList;
    }

    public void setContainList(String containList) {
        this.containList = containList;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsActive(int isActive) {
        this.isActive = isActive;
    }

    public void setIsAllContain(int isAllContain) {
        this.isAllContain = isAllContain;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
