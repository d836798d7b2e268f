/*
 * Wraps a result made of an integer code, a message string, a sid string and a nested SpeechData.
 * Nothing here checks the code, so callers must decide from it whether data can be used. The data
 * field is null until it is set.
 */
package com.velrimex.barrage.bean;

public class SpeechResponse {

        private int code;
        private String message;
        private String sid;
        private SpeechData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public SpeechData getData() {
        return data;
    }

    public void setData(SpeechData data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
