/*
 * Data holder for one word and its exercises, filled from JSON by name: WordActivity parses its
 * "words" extra into a list of these with fastjson and hands that list to every page. The parse
 * writes public fields directly and private fields through their setters, so a key only reaches a
 * field whose public name or setter matches it. No method does more than read or write one field.
 * The int counters and flags stay 0 when their key is absent.
 */
package com.fenvenex.xxyysngt.word;

import java.util.List;

/**
 * Renaming a public field or a setter changes which JSON key fills it, so names here must keep
 * matching the server's keys.
 */
public class Word {
    /**
     * These public fields have no accessors and are read and written directly.
     */
    public String audio0url;
    public String audio1url;
    public String photourl;
    public String videourl;
    public String videobrushurl;
    public String textbook;
    public String textbook_audio;
    public String textbook_audiourl;
    public String forms;
    public String notes;
    public String example_audiourl;
    /**
     * A missing key leaves these ints at 0, so 0 cannot be told apart from absent.
     */
    public int exercount;
    public int mediatype;
    public String mediaurl;
    private String en;
    private String zh;
    private String phonetic;
    private String audio_0;
    private String audio_1;
    private String photo;
    private String video;
    private String animate;
    private String video_brush;
    private String antonym;
    private String synonym;
    private String homonym;
    private String derived;
    private String collocation;
    private String difference;
    private String spelling;
    private String example;
    private String example_audio;
    /**
     * task1 to task3 are strings and itask1 to itask3 are separate ints, each with its own
     * accessors; nothing here ties a task string to its int.
     */
    private String task1;
    private String task2;
    private String task3;
    private int itask1;
    private int itask2;
    private int itask3;
    /**
     * One entry per exercise, in order. WordActivity builds a page only for entries of type "1" to
     * "4", and a null list gives the word no exercise pages.
     */
    private List<ExercisesBean> exercises;
    private String book_id;
    private String unit_id;
    private String word_id;
    /**
     * Per-word counters that start at 0; nothing here changes them except their setters.
     */
    private int tishinum;
    private int errnum;
    private int rightnum;
    /**
     * Each long media item comes in three separate strings: plain, _en and _zh.
     */
    private String video_long;
    private String video_long_en;
    private String video_long_zh;
    private String audio_long;
    private String audio_long_en;
    private String audio_long_zh;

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

    public String getPhonetic() {
        return phonetic;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    public String getAudio_0() {
        return audio_0;
    }

    public void setAudio_0(String audio_0) {
        this.audio_0 = audio_0;
    }

    public String getAudio_1() {
        return audio_1;
    }

    public void setAudio_1(String audio_1) {
        this.audio_1 = audio_1;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getAnimate() {
        return animate;
    }

    public void setAnimate(String animate) {
        this.animate = animate;
    }

    public void setVideo_brush(String video_brush) {
        this.video_brush = video_brush;
    }

    public void setAntonym(String antonym) {
        this.antonym = antonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public void setHomonym(String homonym) {
        this.homonym = homonym;
    }

    public void setDerived(String derived) {
        this.derived = derived;
    }

    public void setCollocation(String collocation) {
        this.collocation = collocation;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public void setSpelling(String spelling) {
        this.spelling = spelling;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String getExample_audio() {
        return example_audio;
    }

    public void setExample_audio(String example_audio) {
        this.example_audio = example_audio;
    }

    public String getTask1() {
        return task1;
    }

    public void setTask1(String task1) {
        this.task1 = task1;
    }

    public String getTask2() {
        return task2;
    }

    public void setTask2(String task2) {
        this.task2 = task2;
    }

    public String getTask3() {
        return task3;
    }

    public void setTask3(String task3) {
        this.task3 = task3;
    }

    public int getItask1() {
        return itask1;
    }

    public void setItask1(int itask1) {
        this.itask1 = itask1;
    }

    public int getItask2() {
        return itask2;
    }

    public void setItask2(int itask2) {
        this.itask2 = itask2;
    }

    public int getItask3() {
        return itask3;
    }

    public void setItask3(int itask3) {
        this.itask3 = itask3;
    }

    public List<ExercisesBean> getExercises() {
        return exercises;
    }

    public void setExercises(List<ExercisesBean> exercises) {
        this.exercises = exercises;
    }

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public String getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public String getWord_id() {
        return word_id;
    }

    public void setWord_id(String word_id) {
        this.word_id = word_id;
    }

    public int getTishinum() {
        return tishinum;
    }

    public void setTishinum(int tishinum) {
        this.tishinum = tishinum;
    }

    public int getErrnum() {
        return errnum;
    }

    public void setErrnum(int errnum) {
        this.errnum = errnum;
    }

    public int getRightnum() {
        return rightnum;
    }

    public void setRightnum(int rightnum) {
        this.rightnum = rightnum;
    }

    public String getVideo_long() {
        return video_long;
    }

    public void setVideo_long(String video_long) {
        this.video_long = video_long;
    }

    public String getVideo_long_en() {
        return video_long_en;
    }

    public void setVideo_long_en(String video_long_en) {
        this.video_long_en = video_long_en;
    }

    public String getVideo_long_zh() {
        return video_long_zh;
    }

    public void setVideo_long_zh(String video_long_zh) {
        this.video_long_zh = video_long_zh;
    }

    public String getAudio_long() {
        return audio_long;
    }

    public void setAudio_long(String audio_long) {
        this.audio_long = audio_long;
    }

    public String getAudio_long_en() {
        return audio_long_en;
    }

    public void setAudio_long_en(String audio_long_en) {
        this.audio_long_en = audio_long_en;
    }

    public String getAudio_long_zh() {
        return audio_long_zh;
    }

    public void setAudio_long_zh(String audio_long_zh) {
        this.audio_long_zh = audio_long_zh;
    }

    /**
     * One exercise of a word; static and nested, so the parse can build it from each element of
     * the word's exercises array without an enclosing Word.
     */
    public static class ExercisesBean {
        /**
         * Public fields, read and written directly like those on Word.
         */
        public String itemsurl;
        public String mediaurl;
        public String notes;
        public String prompt;
        public String instruction;
        private String id;
        private String word_id;
        /**
         * Kept as a string and matched with "1".equals style checks, so "01" or " 1" selects no
         * page at all.
         */
        private String type;
        private String question;
        private String items;
        private String answer;
        private String media;
        private String sort_order;
        private String question_en;
        private String question_zh;
        private String user_answer;

        public void setId(String id) {
            this.id = id;
        }

        public void setWord_id(String word_id) {
            this.word_id = word_id;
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

        public void setSort_order(String sort_order) {
            this.sort_order = sort_order;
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
}
