/*
 * Logs named Firebase Analytics events for user actions through one FirebaseAnalytics instance
 * fetched from the application context at construction. Every event carries a fromAppLanguage
 * parameter: the app_language_lrbcode string resource converted by
 * FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode, looked up afresh on each call.
 * trackFlashcardClicked and trackSimultaneAppClicked also add the given title. The event names are
 * fixed strings that reports group by, so renaming one starts a separate event.
 */
package com.o16i.languagereadingbooks.managers;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;

public class AnalyticsManager {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Needs the LRBApp instance to exist already, since the context comes from it.
     */
    public AnalyticsManager() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(LRBApp.getInstance().getApplicationContext());
    }

    public void trackFlashcardsOpened() {
        Bundle bundle = new Bundle();
        // Each method repeats this lookup and conversion, so the language sent is the one the
        // resources give at the moment of the event.
        String toUse = FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode(LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode));
        bundle.putString("fromAppLanguage", toUse);
        mFirebaseAnalytics.logEvent("FlashcardsOpened", bundle);
    }

    public void trackFlashcardClicked(String title) {
        Bundle bundle = new Bundle();
        String toUse = FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode(LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode));
        bundle.putString("fromAppLanguage", toUse);
        // The title is sent as passed, unchanged.
        bundle.putString("title", title);
        mFirebaseAnalytics.logEvent("FlashcardClicked", bundle);
    }

    public void trackSimultaneAppClicked(String title) {
        Bundle bundle = new Bundle();
        String toUse = FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode(LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode));
        bundle.putString("fromAppLanguage", toUse);
        bundle.putString("title", title);
        // The event name here does not follow the method name, so reports list it as
        // SimultaneClicked.
        mFirebaseAnalytics.logEvent("SimultaneClicked", bundle);
    }

    public void trackShareClick() {
        Bundle bundle = new Bundle();
        String toUse = FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode(LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode));
        bundle.putString("fromAppLanguage", toUse);
        // Events from the menu buttons use the didClick prefix, unlike FlashcardsOpened and
        // FlashcardClicked.
        mFirebaseAnalytics.logEvent("didClickShare", bundle);
    }

    public void trackContactClick() {
        Bundle bundle = new Bundle();
        String toUse = FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode(LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode));
        bundle.putString("fromAppLanguage", toUse);
        mFirebaseAnalytics.logEvent("didClickContact", bundle);
    }

    public void trackWriteReviewClick() {
        Bundle bundle = new Bundle();
        String toUse = FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode(LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode));
        bundle.putString("fromAppLanguage", toUse);
        mFirebaseAnalytics.logEvent("didClickWriteReview", bundle);
    }

    public void trackAutoReviewPrompted() {
        Bundle bundle = new Bundle();
        String toUse = FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode(LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode));
        bundle.putString("fromAppLanguage", toUse);
        // Logged under didPromptAutoReview, separate from the click event didClickWriteReview.
        mFirebaseAnalytics.logEvent("didPromptAutoReview", bundle);
    }

    public void trackStarMenuClick() {
        Bundle bundle = new Bundle();
        String toUse = FlashcardAppsManager.convertLrbCodeToFlashcardsLanguageCode(LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode));
        bundle.putString("fromAppLanguage", toUse);
        mFirebaseAnalytics.logEvent("didClickStarMenu", bundle);
    }
}
