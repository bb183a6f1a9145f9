/*
 * Plain holder for one sentence entry: two text strings, two int values and two path strings, set
 * and read only through getters and setters. Nothing here checks any value, so unset strings stay
 * null and unset ints stay 0.
 */
package com.fenvenex.xxyysngt.sentence;

public class SentenceRole {
    private String en;
    private String zh;
    private int rate;
    private int time;
    /**
     * Both paths are plain strings; nothing here checks that they point to existing files.
     */
    private String record_path;
    private String audio_path;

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

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getRecord_path() {
        return record_path;
    }

    public void setRecord_path(String record_path) {
        this.record_path = record_path;
    }

    public String getAudio_path() {
        return audio_path;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }
}
