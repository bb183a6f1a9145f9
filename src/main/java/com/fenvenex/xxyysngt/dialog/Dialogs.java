/*
 * Three-level bean tree that fastjson fills through setters when getDailogSections replies under
 * code 23. A Dialogs holds a unit id, a book id, a name and a list of DatalistBeanX parts. Each
 * part holds a name, a part label, mp4 and mp3 strings, and its own list of DatalistBean lines.
 * Each line holds start and end times, subtitle and subtitlecn, two flags, an audio path and a
 * score.
 */
package com.fenvenex.xxyysngt.dialog;

import java.util.List;

public class Dialogs {
    private String unit_id;
    /**
     * An int, so a missing book_id reads as 0.
     */
    private int book_id;
    private String name;
    /**
     * The same key, datalist, is used at this level and inside DatalistBeanX; only the element
     * type differs.
     */
    private List<DatalistBeanX> datalist;

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public void setBook_id(int book_id) {
        this.book_id = book_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DatalistBeanX> getDatalist() {
        return datalist;
    }

    public void setDatalist(List<DatalistBeanX> datalist) {
        this.datalist = datalist;
    }

    public static class DatalistBeanX {
        /**
         * Public, so fastjson sets it directly without a setter.
         */
        public String mediaurl;
        private int book_id;
        private String unit_id;
        private String name;
        private String part;
        private String mp4;
        private String mp3;
        private List<DatalistBean> datalist;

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

        public List<DatalistBean> getDatalist() {
            return datalist;
        }

        public void setDatalist(List<DatalistBean> datalist) {
            this.datalist = datalist;
        }

        public static class DatalistBean {
            /**
             * The times stay as the strings sent and are not parsed here.
             */
            private String time_start;
            private String time_end;
            private String subtitle;
            private String subtitlecn;
            /**
             * Both flags default to false when the JSON lacks them, and their setters let code
             * change them for each line.
             */
            private boolean clicks;
            private boolean if_playing_record;
            /**
             * Null until a path is set.
             */
            private String audiopath;
            /**
             * An Integer rather than an int, so a line without a score stays null instead of 0.
             */
            private Integer score;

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

            public String getSubtitle() {
                return subtitle;
            }

            public void setSubtitle(String subtitle) {
                this.subtitle = subtitle;
            }

            public String getSubtitlecn() {
                return subtitlecn;
            }

            public void setSubtitlecn(String subtitlecn) {
                this.subtitlecn = subtitlecn;
            }

            public boolean isClicks() {
                return clicks;
            }

            public void setClicks(boolean clicks) {
                this.clicks = clicks;
            }

            public boolean isIf_playing_record() {
                return if_playing_record;
            }

            public void setIf_playing_record(boolean if_playing_record) {
                this.if_playing_record = if_playing_record;
            }

            public String getAudiopath() {
                return audiopath;
            }

            public void setAudiopath(String audiopath) {
                this.audiopath = audiopath;
            }

            public Integer getScore() {
                return score;
            }

            public void setScore(Integer score) {
                this.score = score;
            }
        }
    }
}
