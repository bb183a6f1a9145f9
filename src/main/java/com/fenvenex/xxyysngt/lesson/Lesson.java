/*
 * Mutable holder for one lesson's record: string fields with plain getters and setters, plus two
 * public fields, audiourl and lessontype, that are read and written directly without accessors.
 */
package com.fenvenex.xxyysngt.lesson;

public class Lesson {
    /**
     * Separate from audio; nothing here derives one from the other.
     */
    public String audiourl;
    /**
     * An int, so it is 0 until assigned; the ids here are Strings.
     */
    public int lessontype;
    private String id;
    private String unit_id;
    private String audio;
    private String title;
    private String subtitle;
    private String summary;
    private String teacher;
    /**
     * A String like the ids, so ordering lessons by it as text puts "10" before "2"; parse it when
     * sorting.
     */
    private String sort_order;
    private String name;
    /**
     * name, name1 and name2 are independent fields; none is filled from another here.
     */
    private String name1;
    private String name2;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public void setSort_order(String sort_order) {
        this.sort_order = sort_order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }
}
