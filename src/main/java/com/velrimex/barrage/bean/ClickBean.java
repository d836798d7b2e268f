/*
 * A holder that fastjson fills from a rule's eventExtra. Which fields matter depends on type.
 */
package com.velrimex.barrage.bean;

/**
 * Target of a simulated click, kept as JSON in the rule's eventExtra: type 1 by view id, type 2 by
 * coordinates (x, y), else by text. content is the id or the text.
 */
public class ClickBean {
    /**
     * type 0, the default, falls to the by-text case, so JSON without a type clicks by text.
     */
    private int type;
    private String content;
    /**
     * x and y only mean something for type 2, and they default to 0.
     */
    private int x;
    private int y;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
