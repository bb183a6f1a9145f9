/*
 * Pairs an answer string with an id; both stay null until set.
 */
package com.fenvenex.xxyysngt.test;

public class TestAnswer {
    private String id;
    private String answer;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
