/*
 * Holds one text rule with its flags and a position, and it is Serializable. It has no matching
 * logic of its own. The four-argument constructor fills every field in one call.
 */
package com.velrimex.barrage.bean;

import java.io.Serializable;

public class ContainBean implements Serializable {
    /**
     * The fixed serialization id keeps saved rules readable after compatible changes to this
     * class.
     */
    private static final long serialVersionUID = -6398812084361467013L;
    /**
     * 判断的规则
     */
    private String text;

    /**
     * 是否是正则表达式
     */
    private boolean isReg;
    /**
     * 匹配的位置
     */
    private int position;
    /**
     * 是否不包含
     */
    private boolean isNotContains;

    public ContainBean() {
    }

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public boolean isNotContains() {
        return isNotContains;
    }

    public boolean isReg() {
        return isReg;
    }

    public void setNotContains(boolean notContains) {
        isNotContains = notContains;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setReg(boolean reg) {
        isReg = reg;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The argument order is text, regex flag, position, then the inverse flag. Swapping the two
     * booleans still compiles but silently changes what the rule means.
     */
    public ContainBean(String text, boolean isReg, int position, boolean isNotContains) {
        this.text = text;
        this.isReg = isReg;
        this.position = position;
        this.isNotContains = isNotContains;
    }
}
