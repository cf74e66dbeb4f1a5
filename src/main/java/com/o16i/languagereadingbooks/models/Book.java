/*
 * A plain holder of a written book's id, uid and display name, filled by its constructor.
 */
package com.o16i.languagereadingbooks.models;

/**
 * A written book from data.json; bookUid names its epub and cover in assets/books.
 */
public class Book {

    public int bookId;
    public String bookUid;
    public String bookName;

    public Book(int id, String uid, String title) {
        bookId = id;
        bookUid = uid;
        bookName = title;
    }
}
