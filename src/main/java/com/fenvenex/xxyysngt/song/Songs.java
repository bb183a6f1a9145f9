/*
 * Holds a unit's list of song entries. The outer object carries the unit id, book id and name, and
 * datalist holds one SongsBean per entry with its part, media file names and script. Of the outer
 * fields, only datalist has a getter, so the ids and name can be set but not read back here.
 */
package com.fenvenex.xxyysngt.song;

import java.util.List;

public class Songs {
    private String unit_id;
    private int book_id;
    private String name;
    /**
     * getDatalist returns the same list object that was set, so changes made through it affect
     * this instance; it is null until setDatalist is called.
     */
    private List<SongsBean> datalist;

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public void setBook_id(int book_id) {
        this.book_id = book_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SongsBean> getDatalist() {
        return datalist;
    }

    public void setDatalist(List<SongsBean> datalist) {
        this.datalist = datalist;
    }

    public static class SongsBean {
        /**
         * mediaurl is public and has no getter or setter, so it is read and written as a field;
         * book_id and unit_id can only be written.
         */
        public String mediaurl;
        private int book_id;
        private String unit_id;
        private String name;
        private String part;
        private String mp4;
        private String mp3;
        private String script;

        public void setBook_id(int book_id) {
            this.book_id = book_id;
        }

        public void setUnit_id(String unit_id) {
            this.unit_id = unit_id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPart() {
            return part;
        }

        public void setPart(String part) {
            this.part = part;
        }

        public String getMp4() {
            return mp4;
        }

        public void setMp4(String mp4) {
            this.mp4 = mp4;
        }

        public String getMp3() {
            return mp3;
        }

        public void setMp3(String mp3) {
            this.mp3 = mp3;
        }

        public String getScript() {
            return script;
        }

        public void setScript(String script) {
            this.script = script;
        }
    }
}
