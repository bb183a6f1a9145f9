/*
 * Wraps a single content string, which is null until set.
 */
package com.fenvenex.xxyysngt.user;

public class AppTuijian {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
