/*
 * A value holder that pairs a chapter's position in the reading order with the page address the
 * reader loads.
 */
package com.o16i.languagereadingbooks.models;

/**
 * One spine entry of an extracted epub: its index and the file:// address of its page.
 */
public class BookChapter {

    public int chapterNumber;
    public String chapterHref;

    public BookChapter(int chapterNumber, String chapterHref) {
        this.chapterNumber = chapterNumber;
        this.chapterHref = chapterHref;
    }
}
