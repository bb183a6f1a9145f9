/*
 * Holds one active flag, false until set.
 */
package com.fenvenex.xxyysngt.user;

public class BookStatus {
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
