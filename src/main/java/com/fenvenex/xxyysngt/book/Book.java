/*
 * Bean for one book, as fastjson reads it from a server list, for example the classroom_books
 * reply under code 1, or from the saved copy that PayByQrcodeActivity parses. fastjson sets the
 * public fields directly and the private ones through setters named after the JSON keys. Ids and
 * prices are strings, so they pass straight into the form fields of the payment calls.
 */
package com.fenvenex.xxyysngt.book;

public class Book {
    /**
     * The first has_ group is strings and the second is ints; a missing key leaves a string null
     * and an int 0.
     */
    public String photourl;
    public String has_textbook, has_diandu, has_exer, has_spoken, has_notes;
    public int has_video, has_song, has_gh, has_kwjj, has_jx, has_word;
    /**
     * Kept as text and posted unchanged as bookid when a QR order is placed.
     */
    private String id;
    private String id_;
    private String classroom_book_id;
    private String name;
    private String grade;
    private String semester;
    private String publisher;
    private String photo;
    private String photo_;
    private String grade_;
    private String semester_;
    private String publisher_;
    private String price;
    private String sale_price;
    private String ad_info;
    private String detail;
    private String status;
    /**
     * Mapped through isActive and setActive, so the JSON key is active; a missing key gives false.
     */
    private boolean active;
    private String tongbu_modules;
    private String body;

    /**
     * The id that PayByQrcodeActivity sends with both QR orders.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId_() {
        return id_;
    }

    public void setId_(String id_) {
        this.id_ = id_;
    }

    public String getClassroom_book_id() {
        return classroom_book_id;
    }

    public void setClassroom_book_id(String classroom_book_id) {
        this.classroom_book_id = classroom_book_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getSemester() {
        return semester;
    }

    public void setSemester(String semester) {
        this.semester = semester;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto_() {
        return photo_;
    }

    public void setPhoto_(String photo_) {
        this.photo_ = photo_;
    }

    public String getGrade_() {
        return grade_;
    }

    public void setGrade_(String grade_) {
        this.grade_ = grade_;
    }

    public String getSemester_() {
        return semester_;
    }

    public void setSemester_(String semester_) {
        this.semester_ = semester_;
    }

    public String getPublisher_() {
        return publisher_;
    }

    public void setPublisher_(String publisher_) {
        this.publisher_ = publisher_;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Passed as-is as payorder's price; a null price is posted as an empty field.
     */
    public String getSale_price() {
        return sale_price;
    }

    public void setSale_price(String sale_price) {
        this.sale_price = sale_price;
    }

    public String getAd_info() {
        return ad_info;
    }

    public void setAd_info(String ad_info) {
        this.ad_info = ad_info;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getTongbu_modules() {
        return tongbu_modules;
    }

    public void setTongbu_modules(String tongbu_modules) {
        this.tongbu_modules = tongbu_modules;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
