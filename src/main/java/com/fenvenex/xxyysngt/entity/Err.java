/*
 * Bean for an error reply that keeps only its msg text.
 */
package com.fenvenex.xxyysngt.entity;

public class Err {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
