/*
 * Holds one sentence as en text, zh text and a url string, with plain accessors and no logic.
 */
package com.fenvenex.xxyysngt.word;

public class WordSentence {
    private String en;
    private String zh;
    private String url;

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getZh() {
        return zh;
    }

    public void setZh(String zh) {
        this.zh = zh;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
