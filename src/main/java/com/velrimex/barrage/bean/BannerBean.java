/*
 * A mutable holder filled by JSON parsing through its default constructor and setters. A field
 * whose key is missing from the lookup JSON stays at its default.
 */
package com.velrimex.barrage.bean;

/**
 * One banner on the template tab, parsed from the lookup JSON. color is "#RRGGBB". type: 1 open the
 * URL, 2 copy, 3 open the URI, else show content. showDialog shows content before acting on
 * targetContent.
 */
public class BannerBean {
    private String title;
    private String imgUrl;
    private String color;
    /**
     * type defaults to 0, which falls into the show-content case, so a banner without a type still
     * shows its content.
     */
    private int type;
    /**
     * When the key is missing this stays false, and the banner acts at once without a dialog.
     */
    private boolean showDialog;
    private String content;
    /**
     * For types 1 to 3, this is the URL to open, the text to copy or the URI to open,
     * respectively.
     */
    private String targetContent;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTargetContent() {
        return targetContent;
    }

    public void setTargetContent(String targetContent) {
        this.targetContent = targetContent;
    }
}
