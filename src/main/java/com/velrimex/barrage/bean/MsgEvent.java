/*
 * Pairs an int code with an untyped payload. Receivers choose their branch by the code and must
 * cast the payload themselves, and a wrong cast fails at runtime.
 */
package com.velrimex.barrage.bean;

public class MsgEvent {

    /**
     * 消息代码
     */
    private int what;
    /**
     * 消息内容
     */
    private Object msg;

    public MsgEvent(int what, Object msg) {
        this.what = what;
        this.msg = msg;
    }

    public Object getMsg() {
        return msg;
    }

    public int getWhat() {
        return what;
    }

    public void setMsg(Object msg) {
        this.msg = msg;
    }

    public void setWhat(int what) {
        this.what = what;
    }
}
