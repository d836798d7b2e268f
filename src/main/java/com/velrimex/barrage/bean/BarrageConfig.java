/*
 * Room entity that stores one saved barrage style as a table row, and it is also Serializable.
 * Primitive columns read back 0 or false when unset. Boxed Integer columns can be null, so their
 * getters substitute defaults: 40 for duration, 100 for icon scale and 0 for the others. Most of
 * these getters return the default and leave the field null. The getters for randomPos,
 * strokeStyle, strokeWidth and textStyle instead write 0 into the field, so a later save stores 0
 * rather than null.
 */
package com.velrimex.barrage.bean;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class BarrageConfig implements Serializable {
    /**
     * 主键
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    /**
     * 名称
     */
    @ColumnInfo(name = "name")
    private String name;
    /**
     * 当前是否选中该方案
     */
    @Ignore
    private boolean isCheck;
    /**
     * 复合类型
     */
    @ColumnInfo(name = "composeType")
    private int composeType;

    @ColumnInfo(name = "isJump")
    private boolean isJump;
    /**
     * 弹幕类型
     */

    @ColumnInfo(name = "styleType")
    private Integer styleType;

    @ColumnInfo(name = "leftPadding")
    private int leftPadding;

    @ColumnInfo(name = "rightPadding")
    private int rightPadding;
    /**
     * 文字尺寸
     */
    @ColumnInfo(name = "textSize")
    private int textSize;
    /**
     * 弹幕文字颜色
     */
    @ColumnInfo(name = "color")
    private int color;

    @ColumnInfo(name = "bottomPadding")
    private int bottomPadding;

    @ColumnInfo(name = "topPadding")
    private int topPadding;
    /**
     * 图标尺寸百分比
     */
    @ColumnInfo(name = "iconScale")
    private Integer iconScale;
    /**
     * 图标着色
     */
    @ColumnInfo(name = "iconColor")
    private Integer iconColor;
    /**
     * 图标间隔
     */
    @ColumnInfo(name = "iconPadding")
    private Integer iconPadding;
    /**
     * 透明度
     */
    @ColumnInfo(name = "alpha")
    private int alpha;
    /**
     * 弹幕出现的时长
     */
    @ColumnInfo(name = "duration")
    private Integer duration;
    /**
     * 文字样式
     */
    @ColumnInfo(name = "textStyle")
    private Integer textStyle;
    /**
     * 弹幕方向
     */
    @ColumnInfo(name = "direction")
    private Integer direction;

    @ColumnInfo(name = "strokeStyle")
    private Integer strokeStyle;

    @ColumnInfo(name = "strokeWidth")
    private Integer strokeWidth;

    @ColumnInfo(name = "randomPos")
    private Integer randomPos;
    /**
     * 气泡底图
     */
    @ColumnInfo(name = "bubblePath")
    private String bubblePath;

    @ColumnInfo(name = "bgColor")
    private Integer bgColor;


    /**
     * A null value reads as 0, but the field itself stays null, so saving the object again keeps
     * the column null.
     */
    public Integer getBgColor() {
        if (bgColor == null) {
            return 0;
        }
        return bgColor;
    }

    public void setBgColor(Integer bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Unlike getBgColor, a null value is replaced in the field itself. The getter therefore has a
     * side effect, and the next save writes 0.
     */
    public Integer getRandomPos() {
        if (randomPos == null) {
            randomPos = 0;
        }
        return randomPos;
    }

    public void setRandomPos(Integer randomPos) {
        this.randomPos = randomPos;
    }

    /**
     * This getter uses the same write-back default of 0 as getRandomPos.
     */
    public Integer getStrokeStyle() {
        if (strokeStyle == null) {
            strokeStyle = 0;
        }
        return strokeStyle;
    }

    public void setStrokeStyle(Integer strokeStyle) {
        this.strokeStyle = strokeStyle;
    }

    /**
     * Also writes 0 into the field on first read when the value is null.
     */
    public Integer getStrokeWidth() {
        if (strokeWidth == null) {
            strokeWidth = 0;
        }
        return strokeWidth;
    }

    public void setStrokeWidth(Integer strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * An unset duration reads as 40, while the field stays null.
     */
    public Integer getDuration() {
        if (duration == null) {
            return 40;
        }
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * Alpha is a primitive column, so a value that was never set reads 0, not some other default.
     */
    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public String getBubblePath() {
        return bubblePath;
    }

    public void setBubblePath(String bubblePath) {
        this.bubblePath = bubblePath;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public int getComposeType() {
        return composeType;
    }

    public void setComposeType(int composeType) {
        this.composeType = composeType;
    }

    public Integer getIconColor() {
        if (iconColor == null) {
            return 0;
        }
        return iconColor;
    }

    public void setIconColor(Integer iconColor) {
        this.iconColor = iconColor;
    }

    public Integer getIconPadding() {
        if (iconPadding == null) {
            return 0;
        }
        return iconPadding;
    }

    public void setIconPadding(Integer iconPadding) {
        this.iconPadding = iconPadding;
    }

    /**
     * An unset icon scale reads as 100, which is the full size if the value is a percentage.
     */
    public Integer getIconScale() {
        if (iconScale == null) {
            return 100;
        }
        return iconScale;
    }

    public void setIconScale(Integer iconScale) {
        this.iconScale = iconScale;
    }

    public boolean isJump() {
        return isJump;
    }

    public void setJump(boolean jump) {
        isJump = jump;
    }

    /**
     * An unset style type reads as 0 without changing the stored null.
     */
    public Integer getStyleType() {
        if (styleType == null) {
            return 0;
        }
        return styleType;
    }

    public void setStyleType(Integer styleType) {
        this.styleType = styleType;
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The id is 0 until Room assigns one on insert. If a non-zero id is set before inserting, Room
     * stores that id instead.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLeftPadding() {
        return leftPadding;
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRightPadding() {
        return rightPadding;
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    /**
     * The text style also writes its 0 default back into the field.
     */
    public Integer getTextStyle() {
        if (textStyle == null) {
            textStyle = 0;
        }
        return textStyle;
    }

    public void setTextStyle(Integer textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * An unset direction reads as 0, and the field keeps its null.
     */
    public Integer getDirection() {
        if (direction == null) {
            return 0;
        }
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }
}
