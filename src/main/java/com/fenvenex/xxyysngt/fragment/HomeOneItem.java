/*
 * Bean pairing a title with a class_name string, both stored as they are sent.
 */
package com.fenvenex.xxyysngt.fragment;

public class HomeOneItem {
    private String title;
    private String class_name;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }
}
