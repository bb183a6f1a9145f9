/*
 * Mutable record placing one photo within a lesson's timeline: a photo string, its start and end
 * times and the owning lesson_id, with a public photourl kept apart from photo.
 */
package com.fenvenex.xxyysngt.lesson;

public class LessonImage {
    public String photourl;
    private String id;
    private String lesson_id;
    private String photo;
    /**
     * Times are Strings; parse them before comparing, since as text "9" sorts after "10".
     */
    private String time_start;
    private String time_end;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLesson_id() {
        return lesson_id;
    }

    public void setLesson_id(String lesson_id) {
        this.lesson_id = lesson_id;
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

    public String getTime_end() {
        return time_end;
    }

    public void setTime_end(String time_end) {
        this.time_end = time_end;
    }
}
