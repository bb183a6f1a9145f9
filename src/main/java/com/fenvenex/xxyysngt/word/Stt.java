/*
 * Holds a double rate and an int index_, both zero until set, through plain getters and setters
 * only.
 */
package com.fenvenex.xxyysngt.word;

public class Stt {
    private double rate;
    private int index_;

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getIndex_() {
        return index_;
    }

    public void setIndex_(int index_) {
        this.index_ = index_;
    }
}
