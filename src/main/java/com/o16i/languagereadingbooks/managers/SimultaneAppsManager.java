/*
 * Builds a fixed list of three companion apps, English, French and German, and picks the one whose
 * language code equals this app's language resource. The constructor runs both steps, so
 * availableApp is set once it returns; it stays null when no code matches.
 */
package com.o16i.languagereadingbooks.managers;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.models.SimultaneApp;

import java.util.ArrayList;

public class SimultaneAppsManager {

    public ArrayList<SimultaneApp> apps;
    public SimultaneApp availableApp = null;

    public SimultaneAppsManager() {
        createPossibleApps();
        findAvailableApp();
    }

    public void createPossibleApps() {
        apps = new ArrayList<SimultaneApp>();
        SimultaneApp appEN = new SimultaneApp("English Reading and Listening", "https://play.google.com/store/apps/details?id=com.o16i.simultane.english", "simultane_en", "en");
        SimultaneApp appFR = new SimultaneApp("French Reading and Listening", "https://play.google.com/store/apps/details?id=com.o16i.simultane.french", "simultane_fr", "fr");
        SimultaneApp appDE = new SimultaneApp("German Reading and Listening", "https://play.google.com/store/apps/details?id=com.o16i.simultane.german", "simultane_de", "de");
        apps.add(appEN);
        apps.add(appFR);
        apps.add(appDE);
    }

    public void findAvailableApp() {
        String lrbLanguageCode = LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode);
        for (int index = 0; index < apps.size(); index++) {
            SimultaneApp app = apps.get(index);
            // Exact, case-sensitive match; the loop doesn't break, so with duplicate codes the
            // last match wins.
            if (app.languageCode.equals(lrbLanguageCode)) {
                availableApp = app;
            }
        }
    }
}
