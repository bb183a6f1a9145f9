/*
 * Bean for a token reply of which only openid is kept.
 */
package com.fenvenex.xxyysngt.entity;

public class AccessToken {
    private String openid;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
