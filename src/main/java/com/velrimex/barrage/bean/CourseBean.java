/*
 * A holder filled from the course list answer. It only carries data, and the list screen formats
 * createTime and opens the link in comment.
 */
package com.velrimex.barrage.bean;

/**
 * One course the server lists. createTime is in ms; comment holds the link opened on tap.
 */
public class CourseBean {
    private String title;
    private String content;
    /**
     * createTime is in milliseconds, so 1000 is one second past the epoch. Pass it to a date
     * formatter as milliseconds, not seconds.
     */
    private long createTime;
    private int count;
    private String coverUrl;
    private String comment;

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

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
