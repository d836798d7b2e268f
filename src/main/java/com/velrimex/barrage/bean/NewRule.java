/*
 * The server's shape of a shared rule. uploadRule sends it as a JSON body and the rule queries
 * return it. The local RuleConfig travels inside it as the text of extra, so it is parsed twice:
 * once for this envelope and again for extra.
 */
package com.velrimex.barrage.bean;

/**
 * A rule template as the server stores it. extra holds the RuleConfig JSON, appList the package names
 * joined or "all", comment the app version that uploaded it. isVip is an int.
 */
public class NewRule {
    /**
     * The id fills the {id} path in getRule and reportUsage.
     */
    private int id;
    private String title;
    private String content;
    private String account;
    private String avatar;
    private int userId;
    /**
     * loves is the value as received, and nothing here changes it.
     */
    private int loves;
    private String comment;
    /**
     * Compare it as a number, for example isVip != 0. Nothing here limits it to 0 or 1.
     */
    private int isVip;
    private int action;
    private int ruleType;
    /**
     * extra is JSON text inside JSON, so on the wire it appears as an escaped string and not as a
     * nested object.
     */
    private String extra;
    /**
     * Test for "all" before treating the value as a list of package names.
     */
    private String appList;
    /**
     * funcType, ruleType and action are codes whose meaning lives with the rule engines. This
     * class only carries them.
     */
    private int funcType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getLoves() {
        return loves;
    }

    public void setLoves(int loves) {
        this.loves = loves;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAppList() {
        return appList;
    }

    public void setAppList(String appList) {
        this.appList = appList;
    }

    public int getFuncType() {
        return funcType;
    }

    public void setFuncType(int funcType) {
        this.funcType = funcType;
    }
}
