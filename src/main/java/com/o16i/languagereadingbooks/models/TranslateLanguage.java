/*
 * A value pair of a display name and a code; TranslateLanguagesManager compares the code ignoring
 * case.
 */
package com.o16i.languagereadingbooks.models;

/**
 * A language the user can translate into: its English name and its ISO 639-1 code.
 */
public class TranslateLanguage {

    public String languageName;
    public String isoCode;

    public TranslateLanguage(String languageName, String isoCode) {
        this.languageName = languageName;
        this.isoCode = isoCode;
    }
}
