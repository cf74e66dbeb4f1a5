/*
 * Gson fills these fields by name; audioHref is what prepareAudioPlayer loads.
 */
package com.o16i.languagereadingbooks.models;

/**
 * One chapter of an audiobook as the books service lists it, with the address of its audio.
 */
public class AudioBookChapter {

    public int chapterId;
    public String title;
    public String audioHref;
}
