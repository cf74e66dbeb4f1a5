/*
 * Builds, at construction, the flashcard apps whose language matches this app's language resource,
 * after mapping the app's code to the codes the flashcard entries use. The list does not change
 * after the constructor. An app language that matches no entry leaves it empty.
 */
package com.o16i.languagereadingbooks.managers;

import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.models.SimultaneApp;

import java.util.ArrayList;

/**
 * Lists the flashcard apps for this app's language, in the same form as the companion apps.
 */
public class FlashcardAppsManager {

    public ArrayList<SimultaneApp> apps = new ArrayList<>();

    public FlashcardAppsManager() {
        // The mapped code is compared case-sensitively with each entry. For example, a resource
        // value of "ru" keeps both entries, while "CH" becomes "zh" and keeps none.
        String languageCode = convertLrbCodeToFlashcardsLanguageCode(LRBGlobals.getText(R.string.app_language_lrbcode));
        ArrayList<SimultaneApp> possibleApps = new ArrayList<>();
        possibleApps.add(new SimultaneApp("Russian Flashcards", "https://play.google.com/store/apps/details?id=com.o16i.flashcards.russian", "flashcards_ru", "ru"));
        possibleApps.add(new SimultaneApp("Russian Words Flashcards", "https://play.google.com/store/apps/details?id=com.o16i.flashcards.words.russian", "flashcards_words_ru", "ru"));
        for (SimultaneApp app : possibleApps) {
            if (app.languageCode.equals(languageCode)) {
                apps.add(app);
            }
        }
    }

    /**
     * The app codes are ISO 639-1 but for "ch", which the flashcard apps name "zh".
     */
    public static String convertLrbCodeToFlashcardsLanguageCode(String lrbCode) {
        // Only "ch", in any letter case, is changed; every other code passes through unchanged.
        return lrbCode.equalsIgnoreCase("ch") ? "zh" : lrbCode;
    }
}
