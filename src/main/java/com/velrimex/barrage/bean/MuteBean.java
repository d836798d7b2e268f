/*
 * A holder for the mute window. When allTime is true, the hour and minute fields may stay at 0.
 */
package com.velrimex.barrage.bean;

/**
 * Time window of the mute action, kept as JSON in the rule's extra. allTime means the whole day.
 */
public class MuteBean {
    private boolean allTime;
    /**
     * Nothing here checks ranges or orders start and end, so a window from 22:00 to 7:00 stores an
     * end that is earlier than its start.
     */
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    public boolean isAllTime() {
        return allTime;
    }

    public void setAllTime(boolean allTime) {
        this.allTime = allTime;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }
}
