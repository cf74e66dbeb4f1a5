/*
 * Kinds of menu entries; LRBMenuItem picks title and image from these.
 */
package com.o16i.languagereadingbooks.models;

public enum MenuItemType {
    SHARE,
    CONTACT,
    REVIEW,
    FLASHCARDS,
    TRANSLATE_LANGUAGE,
    SIMULTANE
}
