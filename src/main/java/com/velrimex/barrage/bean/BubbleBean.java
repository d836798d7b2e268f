/*
 * Serializable record for one bubble entry, with numeric ids and counters, several path and image
 * strings, and a selection flag. All of them are read and written through plain accessors with no
 * checks.
 */
package com.velrimex.barrage.bean;

import java.io.Serializable;

public class BubbleBean implements Serializable {

    /**
     * The fixed serialVersionUID lets objects that were already serialized still read back after
     * compatible field changes. If this number changes, those objects fail to deserialize.
     */
    private static final long serialVersionUID = 777011786602512176L;
    private int id;
    private int type;
    private String title;
    private String bubbleImg;
    private String uriPath;
    private String bubbleFile;
    private int like;
    /**
     * The vip marker is an int, not a boolean, so callers compare it against numbers, and this
     * class gives its values no meaning.
     */
    private int isVip;
    /**
     * The check flag is not transient, so the selection state is serialized with the other fields.
     */
    private boolean isCheck;

    public String getBubbleFile() {
        return bubbleFile;
    }

    public String getBubbleImg() {
        return bubbleImg;
    }

    public int getId() {
        return id;
    }

    public int getIsVip() {
        return isVip;
    }

    public int getLike() {
        return like;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUriPath() {
        return uriPath;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setBubbleFile(String bubbleFile) {
        this.bubbleFile = bubbleFile;
    }

    public void setBubbleImg(String bubbleImg) {
        this.bubbleImg = bubbleImg;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }
}
