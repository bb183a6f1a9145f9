/*
 * Mutable model for one unit, nested four levels deep: the unit holds sections, each section holds
 * sentence entries, and each sentence holds word cards. Nothing here parses or computes; a builder
 * fills every level through setters, and readers walk it through getters or the public fields.
 * Lists are stored and returned by reference, so a list filled after it is handed to a setter
 * shows the change. Fields never set stay null, or 0 for the ints and 0.0 for the doubles.
 */
package com.fenvenex.xxyysngt.kewen;

import java.util.ArrayList;

/**
 * A unit's text as KewenList4Activity builds it from the sentancelist rows: sections of sentences,
 * each with its audio, track times, note and word cards.
 */
public class KewenText4 {
    /**
     * Primitive ints, so an unset book or unit id reads as 0 rather than null.
     */
    private int book_id;
    private int unit_id;
    private String name;
    /**
     * ArrayList rather than List, so setSections takes nothing else; it is null until set.
     */
    private ArrayList<SectionsBean> sections;

    public void setBook_id(int book_id) {
        this.book_id = book_id;
    }

    public void setUnit_id(int unit_id) {
        this.unit_id = unit_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSections(ArrayList<SectionsBean> sections) {
        this.sections = sections;
    }

    /**
     * One section of the unit; its id is a String, unlike the int ids on the unit itself.
     */
    public static class SectionsBean {
        private String id;
        private String page;
        private String en;
        /**
         * Same reference passing as the unit's sections: getDatalist returns the list that was
         * set, not a copy.
         */
        private ArrayList<DatalistBean> datalist;

        public void setId(String id) {
            this.id = id;
        }

        public String getPage() {
            return page;
        }

        public void setPage(String page) {
            this.page = page;
        }

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }

        public ArrayList<DatalistBean> getDatalist() {
            return datalist;
        }

        public void setDatalist(ArrayList<DatalistBean> datalist) {
            this.datalist = datalist;
        }

        public static class DatalistBean {
            private String id;
            private String audio;
            /**
             * Public with no accessors and separate from audio; nothing here derives one from the
             * other, so it stays null unless assigned directly.
             */
            public String audiourl;
            /** Seconds into the audio file. */
            public double trackstart;
            /**
             * Public double like trackstart, read and written directly; 0.0 when never assigned.
             */
            public double trackend;
            private String en;
            private String zh;
            /**
             * page exists on both the section and each sentence; the two are set separately and
             * nothing here keeps them equal.
             */
            private String page;
            private String sentence_note;
            /**
             * Word cards for this sentence; null, not empty, when setWords was never called, so
             * readers should check before iterating.
             */
            private ArrayList<WordsBean> words;

            public void setId(String id) {
                this.id = id;
            }

            public String getAudio() {
                return audio;
            }

            public void setAudio(String audio) {
                this.audio = audio;
            }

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

            public void setPage(String page) {
                this.page = page;
            }

            public String getSentence_note() {
                return sentence_note;
            }

            public void setSentence_note(String sentence_note) {
                this.sentence_note = sentence_note;
            }

            public ArrayList<WordsBean> getWords() {
                return words;
            }

            public void setWords(ArrayList<WordsBean> words) {
                this.words = words;
            }

            /** A word card; note and zhongdian are read but nothing sets them. */
            public static class WordsBean {
                /**
                 * Every id here, including book_id and unit_id, is a String, while the unit stores
                 * its ids as ints, so copying between them needs parsing or formatting.
                 */
                private String id;
                private String book_id;
                private String unit_id;
                private String section_id;
                private String script_id;
                /**
                 * Kept as text, so ordering cards by it with string comparison puts "10" before
                 * "9"; parse it to a number first.
                 */
                private String sort_order;
                private String original;
                private String en;
                private String zh;
                private String audio;
                /**
                 * Public like audiourl on the sentence, and filled independently of audio.
                 */
                public String audiourl1;
                /**
                 * Each relation field from antonym through xkb is one String, not a list; any
                 * separators inside it are left for the reader to split.
                 */
                private String antonym;
                private String synonym;
                private String homonym;
                private String derived;
                private String collocation;
                private String difference;
                private String example;
                private String xkb;
                private String note;
                private String zhongdian;
                /**
                 * Public and without accessors, so unlike the other text fields it is reached
                 * directly.
                 */
                public String forms;

                public void setId(String id) {
                    this.id = id;
                }

                public void setBook_id(String book_id) {
                    this.book_id = book_id;
                }

                public void setUnit_id(String unit_id) {
                    this.unit_id = unit_id;
                }

                public void setSection_id(String section_id) {
                    this.section_id = section_id;
                }

                public void setScript_id(String script_id) {
                    this.script_id = script_id;
                }

                public void setSort_order(String sort_order) {
                    this.sort_order = sort_order;
                }

                public void setOriginal(String original) {
                    this.original = original;
                }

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

                public void setAudio(String audio) {
                    this.audio = audio;
                }

                public String getAntonym() {
                    return antonym;
                }

                public void setAntonym(String antonym) {
                    this.antonym = antonym;
                }

                public String getSynonym() {
                    return synonym;
                }

                public void setSynonym(String synonym) {
                    this.synonym = synonym;
                }

                public String getHomonym() {
                    return homonym;
                }

                public void setHomonym(String homonym) {
                    this.homonym = homonym;
                }

                public void setDerived(String derived) {
                    this.derived = derived;
                }

                public String getCollocation() {
                    return collocation;
                }

                public void setCollocation(String collocation) {
                    this.collocation = collocation;
                }

                public String getDifference() {
                    return difference;
                }

                public void setDifference(String difference) {
                    this.difference = difference;
                }

                public String getExample() {
                    return example;
                }

                public void setExample(String example) {
                    this.example = example;
                }

                public String getXkb() {
                    return xkb;
                }

                public void setXkb(String xkb) {
                    this.xkb = xkb;
                }

                public String getNote() {
                    return note;
                }

                public String getZhongdian() {
                    return zhongdian;
                }
            }
        }
    }
}
