/*
 * Mutable record that carries in one object the fields of both LessonImage (photo and a time span)
 * and LessonExercise (question, items, answer, media, prompt and the rest), plus ex_type. Every
 * private field is a String set and read through accessors, and the three public URL fields are
 * used directly.
 */
package com.fenvenex.xxyysngt.lesson;

public class LessonCommon {
    public String photourl;
    public String mediaurl;
    /**
     * Named itemurl here but itemurls in LessonExercise, so code copying one into the other must
     * map this field by hand.
     */
    public String itemurl;
    private String id;
    private String lesson_id;
    /**
     * ex_type and type are separate fields with separate accessors; nothing here ties one to the
     * other.
     */
    private String ex_type;
    private String photo;
    /**
     * Times are Strings, so any arithmetic or ordering needs parsing first; compared as text, "9"
     * sorts after "10".
     */
    private String time_start;
    private String time_end;
    private String question;
    /**
     * items is one String, not a list; any splitting into separate items happens in the reader.
     */
    private String items;
    private String media;
    private String type;
    private String answer;
    private String prompt;
    private String note;
    private String question_en;
    private String question_zh;
    private String user_answer;

    public void setId(String id) {
        this.id = id;
    }

    public void setLesson_id(String lesson_id) {
        this.lesson_id = lesson_id;
    }

    public String getEx_type() {
        return ex_type;
    }

    public void setEx_type(String ex_type) {
        this.ex_type = ex_type;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getTime_start() {
        return time_start;
    }

    public void setTime_start(String time_start) {
        this.time_start = time_start;
    }

    public void setTime_end(String time_end) {
        this.time_end = time_end;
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

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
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

    public void setUser_answer(String user_answer) {
        this.user_answer = user_answer;
    }
}
