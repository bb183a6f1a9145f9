/*
 * Saved account record; SelectUserDialog fills its id and book id and stores it as JSON, while
 * unionid and tried stay null unless set.
 */
package com.fenvenex.xxyysngt.user;

public class UserInfo {
    private String id;
    private String unionid;
    /**
     * Boxed Integer, so it can be null rather than 0.
     */
    private Integer tried;
    private String book_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public Integer getTried() {
        return tried;
    }

    public void setTried(Integer tried) {
        this.tried = tried;
    }

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }
}
