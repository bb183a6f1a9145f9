/*
 * Holds one test result record. Every value, including score, time length and accuracy, is kept as
 * a string, so callers must parse it if they need a number.
 */
package com.fenvenex.xxyysngt.test;

public class TestResult {
    private String id;
    private String user_id;
    private String unit_id;
    private String score;
    private String time_long;
    private String accuracy;
    private String create_time;

    /**
     * id, user_id, unit_id and accuracy have setters but no getters, so only score, time_long and
     * create_time can be read back.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getTime_long() {
        return time_long;
    }

    public void setTime_long(String time_long) {
        this.time_long = time_long;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
