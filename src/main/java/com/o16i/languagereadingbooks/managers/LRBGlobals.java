package com.o16i.languagereadingbooks.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;

import java.util.Locale;

/**
 * Static helpers that read the app's string resources and the shared preferences.
 */
public class LRBGlobals {
    /**
     * Base address of the books service; the start and the tests point it at the stand-in.
     */
    public static String booksServiceUrl = "https://www.app-service.example/";

    public static String getAppsTranslateLanguage() {
        // Language code of the app's own language, used for translation
        String language = LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode);
        // Adjust language with a special code for Chinese
        language = language.equalsIgnoreCase("ch") ? "zh-CN" : language;
        // Any code other than "ch" is returned unchanged from the resource.
        return language;
    }
    public static String getUserTranslateLanguage() {
        // Language code the user selected to translate into, or the device language if none
        SharedPreferences prefs = LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
        String languageCode = prefs.getString("TranslateLanguage", "");
        // An empty stored value counts as unset, so the device locale's language code is used.
        if (languageCode.length() > 0) return languageCode;
        return Locale.getDefault().getLanguage();
    }
    
    public static String getText(int stringResourceId) {
        return LRBApp.getInstance().getResources().getString(stringResourceId);
    }
}
