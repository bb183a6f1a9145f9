/*
 * Plain data holder with no logic. A unit carries one mp3 string and a list of sections, and each
 * section has a name, a page and a list of sentence entries, each with a start time and two
 * subtitle strings. Every getter returns the stored object itself and every setter keeps the
 * reference it is given, so no list is copied and unset fields stay null.
 */
package com.fenvenex.xxyysngt.kewen;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit's text (old API, parsed by fastjson): its mp3 and its sections of timed sentences.
 */
public class KewenText {
    private String mp3;
    /**
     * Declared as ArrayList, so setSections accepts only that type; a caller that edits the
     * returned list edits this object's list.
     */
    private ArrayList<SectionsBean> sections;

    public String getMp3() {
        return mp3;
    }

    public void setMp3(String mp3) {
        this.mp3 = mp3;
    }

    public ArrayList<SectionsBean> getSections() {
        return sections;
    }

    public void setSections(ArrayList<SectionsBean> sections) {
        this.sections = sections;
    }

    public static class SectionsBean {
        private String name;
        private String page;
        private List<DatalistBean> datalist;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPage() {
            return page;
        }

        public void setPage(String page) {
            this.page = page;
        }

        public List<DatalistBean> getDatalist() {
            return datalist;
        }

        public void setDatalist(List<DatalistBean> datalist) {
            this.datalist = datalist;
        }

        /** One sentence; time_start is in seconds into the unit's mp3. */
        public static class DatalistBean {
            /**
             * A double keeps fractional seconds such as 12.5, and it reads 0.0 when never set.
             */
            private double time_start;
            private String subtitle;
            private String subtitlecn;

            public double getTime_start() {
                return time_start;
            }

            public void setTime_start(double time_start) {
                this.time_start = time_start;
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
        }
    }
}
