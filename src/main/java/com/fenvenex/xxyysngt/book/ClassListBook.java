/*
 * Bean for a named group of books; classBooks is the list fastjson builds and stays null when the
 * key is missing.
 */
package com.fenvenex.xxyysngt.book;

import java.util.ArrayList;

public class ClassListBook {
    private String name;
    private ArrayList<Book> classBooks;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Book> getClassBooks() {
        return classBooks;
    }

    public void setClassBooks(ArrayList<Book> classBooks) {
        this.classBooks = classBooks;
    }
}
