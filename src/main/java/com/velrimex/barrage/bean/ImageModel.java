/*
 * Serializable record for one image entry. It carries ids, text fields, several URL strings, a vip
 * marker, a type string, a use counter and a width and height, all stored as given.
 */
package com.velrimex.barrage.bean;

import java.io.Serializable;

public class ImageModel implements Serializable {

    /**
     * The fixed serialVersionUID keeps image objects that were already serialized readable after
     * compatible field changes.
     */
    private static final long serialVersionUID = -791782583267284716L;
    private int id;
    private String comment;
    private String content;
    private String title;
    private int userId;
    private String imageUrl;
    private String previewUrl;
    private String vipUrl;
    private String code;
    /**
     * The vip marker is an int, not a boolean, and this class gives no meaning to its values.
     */
    private int isVip;
    private String imageType;
    /**
     * The use count is set only as a whole value, because there is no increment method, so a
     * caller that counts uses must read, add and write it back.
     */
    private int useTimes;
    /**
     * Width and height stay 0 until they are set, so any code that works out a ratio from them
     * must handle 0.
     */
    private int width;
    private int height;

    public String getCode() {
        return code;
    }

    public String getComment() {
        return comment;
    }

    public String getContent() {
        return content;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public String getImageType() {
        return imageType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getIsVip() {
        return isVip;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getUseTimes() {
        return useTimes;
    }

    public int getUserId() {
        return userId;
    }

    public String getVipUrl() {
        return vipUrl;
    }

    public int getWidth() {
        return width;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUseTimes(int useTimes) {
        this.useTimes = useTimes;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setVipUrl(String vipUrl) {
        this.vipUrl = vipUrl;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Exposes the same constant the serialization runtime checks, through a static getter that
     * needs no instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
