/*
 * Pairs an image path with a selection flag. The one-argument constructor sets only the path and
 * leaves the flag false, while the empty constructor leaves the path null.
 */
package com.velrimex.barrage.bean;

public class RandomImage{

    /**
     * 图片路径
     */
    private String path;

    /**
     * 是否已选中
     */
    private boolean isCheck;

    public RandomImage() {
    }

    public String getPath() {
        return path;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public RandomImage(String path) {
        this.path = path;
    }
}
