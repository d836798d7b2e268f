/*
 * A plain data holder that the rule editors fill to list selectable actions. checked marks the one
 * the user picked, and action carries the numeric code the editor acts on.
 */
package com.velrimex.barrage.bean;

/**
 * One action the rule editors offer: its icon (drawable res), title, description and action code.
 */
public class ActionBean {
    private int icon;
    private String title;
    private String content;
    /**
     * Nothing here limits the code, so any int is stored as given.
     */
    private int action;
    /**
     * checked defaults to false, so a new bean starts unselected.
     */
    private boolean checked;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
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

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
