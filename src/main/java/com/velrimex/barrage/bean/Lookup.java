/*
 * A single-field holder for a lookup answer. Callers parse content further, for example into
 * banner lists.
 */
package com.velrimex.barrage.bean;

/**
 * One lookup value the server answers for a key; content is the value as text (often JSON).
 */
public class Lookup {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
