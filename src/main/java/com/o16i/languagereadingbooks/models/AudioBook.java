/*
 * Gson fills these fields from the service's JSON by field name.
 */
package com.o16i.languagereadingbooks.models;

import java.io.Serializable;

/**
 * An audiobook as the books service lists it. Serializable, so PlayerActivity gets it as an extra.
 */
public class AudioBook implements Serializable {

    public int bookId;
    public String title;
    public String coverHref;
}
