/*
 * Holds one advertisement as info text, a photo, a link, and a public photourl field that is used
 * directly and has no accessors.
 */
package com.fenvenex.xxyysngt.user;

public class Ads {
    public String photourl;
    private String info;
    private String photo;
    private String link;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
