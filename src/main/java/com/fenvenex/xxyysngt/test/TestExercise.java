/*
 * Holds one test exercise. It keeps the question data (id, type, question text in three forms,
 * items, answer, media, prompt, note) next to per-exercise progress: whether it was submitted,
 * whether it was right, and what the user answered. All state is plain fields reached through
 * getters and setters, with no checks between them.
 */
package com.fenvenex.xxyysngt.test;

public class TestExercise {
    /**
     * itemsurl and mediaurl are public, with no getter or setter, and are accessed directly as
     * fields.
     */
    public String itemsurl;
    public String mediaurl;
    private String id;
    private String type;
    private String question;
    private String items;
    private String answer;
    private String media;
    private String prompt;
    private String note;
    private String question_en;
    private String question_zh;
    /**
     * Both flags start false, so a fresh exercise reads as not submitted and not right until they
     * are set.
     */
    private boolean if_summited;
    private boolean if_right;
    private String user_answer_indexs;
    private String user_answer;
    private int answer_index_e2;
    private String answer_word_e2;
    /**
     * Starts at -1 rather than the int default 0, so getUser_answer_e2 on a fresh exercise returns
     * -1 and an unset value cannot be confused with index 0; answer_index_e2, by contrast, starts
     * at 0.
     */
    private int user_answer_e2 = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getQuestion_en() {
        return question_en;
    }

    public void setQuestion_en(String question_en) {
        this.question_en = question_en;
    }

    public String getQuestion_zh() {
        return question_zh;
    }

    public void setQuestion_zh(String question_zh) {
        this.question_zh = question_zh;
    }

    public boolean getIf_summited() {
        return if_summited;
    }

    public void setIf_summited(boolean if_summited) {
        this.if_summited = if_summited;
    }

    public boolean getIf_right() {
        return if_right;
    }

    public void setIf_right(boolean if_right) {
        this.if_right = if_right;
    }

    public String getUser_answer_indexs() {
        return user_answer_indexs;
    }

    public void setUser_answer_indexs(String user_answer_indexs) {
        this.user_answer_indexs = user_answer_indexs;
    }

    /**
     * user_answer can be written but has no getter in this class.
     */
    public void setUser_answer(String user_answer) {
        this.user_answer = user_answer;
    }

    public int getAnswer_index_e2() {
        return answer_index_e2;
    }

    public void setAnswer_index_e2(int answer_index_e2) {
        this.answer_index_e2 = answer_index_e2;
    }

    public String getAnswer_word_e2() {
        return answer_word_e2;
    }

    public void setAnswer_word_e2(String answer_word_e2) {
        this.answer_word_e2 = answer_word_e2;
    }

    public int getUser_answer_e2() {
        return user_answer_e2;
    }

    public void setUser_answer_e2(int user_answer_e2) {
        this.user_answer_e2 = user_answer_e2;
    }
}
