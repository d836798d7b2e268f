// Stands in for RxHttpUtils' com.allen.library.bean.BaseData (unserved): the server's answer envelope.
package com.allen.library.bean;

/**
 * code 200 means success; msg tells why otherwise; data is the answer itself.
 */
public class BaseData<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
