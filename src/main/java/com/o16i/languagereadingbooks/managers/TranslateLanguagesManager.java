/*
 * Holds the translate target languages as name and code pairs, built once in the constructor, and
 * looks a language up by its code. A lookup that misses builds a new entry whose name comes from
 * Java's locale data. Callers therefore always get a language back, and the list itself never
 * grows.
 */
package com.o16i.languagereadingbooks.managers;

import com.o16i.languagereadingbooks.models.TranslateLanguage;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The languages the translate page can translate into, in the order the picker shows them.
 */
public class TranslateLanguagesManager {

    public ArrayList<TranslateLanguage> languages = new ArrayList<>();

    public TranslateLanguagesManager() {
        languages.add(new TranslateLanguage("English", "en"));
        languages.add(new TranslateLanguage("Arabic", "ar"));
        // This is the only entry with a region part. A lookup for plain "zh" does not match it and
        // falls through to the locale fallback.
        languages.add(new TranslateLanguage("Chinese", "zh-CN"));
        languages.add(new TranslateLanguage("Dutch", "nl"));
        languages.add(new TranslateLanguage("French", "fr"));
        languages.add(new TranslateLanguage("German", "de"));
        languages.add(new TranslateLanguage("Hindi", "hi"));
        languages.add(new TranslateLanguage("Italian", "it"));
        languages.add(new TranslateLanguage("Japanese", "ja"));
        languages.add(new TranslateLanguage("Korean", "ko"));
        languages.add(new TranslateLanguage("Polish", "pl"));
        languages.add(new TranslateLanguage("Portuguese", "pt"));
        languages.add(new TranslateLanguage("Spanish", "es"));
        languages.add(new TranslateLanguage("Turkish", "tr"));
        languages.add(new TranslateLanguage("Ukrainian", "uk"));
    }

    /**
     * A code the list lacks, such as a device language, gets its name from the locale data.
     */
    public TranslateLanguage getTranslateLanguage(String isoCode) {
        // Scans the list in order, ignoring case, so "EN" finds English.
        for (TranslateLanguage language : languages) {
            if (language.isoCode.equalsIgnoreCase(isoCode)) {
                return language;
            }
        }
        // The new entry is returned without being added to the list. For example, "sv" gets the
        // name "Swedish".
        return new TranslateLanguage(new Locale(isoCode).getDisplayLanguage(Locale.ENGLISH), isoCode);
    }
}
