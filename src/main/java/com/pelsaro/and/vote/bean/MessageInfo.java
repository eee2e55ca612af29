/*
 * Holds one message's id, title, content, time, read flag and umengId as plain strings. The
 * accessors store and return them without parsing or checks.
 */
package com.pelsaro.and.vote.bean;

/**
 * One message of the list. isRead is "1" once read.
 */
public class MessageInfo {

    private String mId;
    private String mTitle;
    private String mContent;
    /**
     * Kept as the text it was set with; no date conversion happens here.
     */
    private String mTime;
    private String isRead;
    private String umengId;

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmContent() {
        return mContent;
    }

    public void setmContent(String mContent) {
        this.mContent = mContent;
    }

    public String getmTime() {
        return mTime;
    }

    public void setmTime(String mTime) {
        this.mTime = mTime;
    }

    /**
     * This is text, not a boolean, so callers compare it with "1". It is null until set.
     */
    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getUmengId() {
        return umengId;
    }
}
