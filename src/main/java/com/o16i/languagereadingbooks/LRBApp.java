/*
 * Creates the app-wide managers once per process and exposes itself through a static getter, so
 * code without its own Context reaches resources, assets and the managers through getInstance. A
 * lifecycle callback keeps currentActivity pointing at the last resumed activity.
 * showProgressDialog shows a spinner dialog on a given activity and stores it in a public field.
 */
package com.o16i.languagereadingbooks;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.o16i.languagereadingbooks.managers.AdsManager;
import com.o16i.languagereadingbooks.managers.AnalyticsManager;
import com.o16i.languagereadingbooks.managers.AudioBooksManager;
import com.o16i.languagereadingbooks.managers.BooksManager;
import com.o16i.languagereadingbooks.managers.SimultaneAppsManager;
import com.o16i.languagereadingbooks.managers.TranslateLanguagesManager;

/**
 * The application: holds the app-wide managers and the activity that is currently resumed.
 */
public class LRBApp extends Application {

    /**
     * Set in onCreate; getInstance returns null until the Application's onCreate has run.
     */
    private static LRBApp instance;

    public BooksManager booksManager;
    public AudioBooksManager audioBooksManager;
    public AdsManager adsManager;
    public AnalyticsManager analyticsManager;
    public SimultaneAppsManager simultaneAppsManager;
    public TranslateLanguagesManager translateLanguagesManager;

    /**
     * Set on each resume and left unchanged by the other callbacks, so it still holds the last
     * resumed activity after that activity pauses, stops or is destroyed.
     */
    public Activity currentActivity;
    public ProgressDialog progressDialog;

    public static LRBApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The managers read resources and settings through getInstance, so it is set first.
        instance = this;
        // All managers are built on the main thread before any activity is created, so activities
        // can use them from their own onCreate.
        simultaneAppsManager = new SimultaneAppsManager();
        translateLanguagesManager = new TranslateLanguagesManager();
        booksManager = new BooksManager();
        audioBooksManager = new AudioBooksManager();
        adsManager = new AdsManager();
        analyticsManager = new AnalyticsManager();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            // This is the only callback that records anything; each newly resumed activity
            // replaces the previous one.
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * ProgressDialog.show needs an activity context, not the application's. The new dialog
     * replaces whatever progressDialog referred to before.
     */
    public void showProgressDialog(Activity activity, String text) {
        progressDialog = ProgressDialog.show(activity, null, text);
    }
}
