/*
 * Bean holding only a book's tongbu_modules string.
 */
package com.fenvenex.xxyysngt.book;

public class ClassBook {
    private String tongbu_modules;

    public String getTongbu_modules() {
        return tongbu_modules;
    }

    public void setTongbu_modules(String tongbu_modules) {
        this.tongbu_modules = tongbu_modules;
    }
}
