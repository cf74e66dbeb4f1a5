/*
 * Describes one menu entry, filling title, image name and subtitle from string resources according
 * to its MenuItemType. The static factories build the full settings menu or the shorter promotion
 * list, adding the SIMULTANE entry only when SimultaneAppsManager found a matching app.
 */
package com.o16i.languagereadingbooks.models;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.managers.LRBGlobals;

import java.util.ArrayList;

public class LRBMenuItem {

    public String title;
    public MenuItemType menuItemType;
    public String imageName;
    public String subTitle;

    public LRBMenuItem(MenuItemType menuItemType) {
        this.menuItemType = menuItemType;
        setTitle();
    }

    /**
     * Only FLASHCARDS and SIMULTANE set imageName and subTitle; other types leave them null. The
     * flashcards image name ends with the language code, e.g. flashcards_fr when that resource is
     * fr.
     */
    public void setTitle() {
        if (menuItemType == MenuItemType.FLASHCARDS) {
            title = LRBApp.getInstance().getResources().getString(R.string.app_language_name) + " Flashcard Apps\uFE0F";
            imageName = "flashcards_" + LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode);
            subTitle = LRBGlobals.getText(R.string.flashcards_title);
        } else if (menuItemType == MenuItemType.SHARE) {
            title = LRBApp.getInstance().getResources().getString(R.string.share_this_app);
        } else if (menuItemType == MenuItemType.CONTACT) {
            title = LRBGlobals.getText(R.string.contact_developer);
        } else if (menuItemType == MenuItemType.REVIEW) {
            title = LRBGlobals.getText(R.string.rate_this_app);
        } else if (menuItemType == MenuItemType.TRANSLATE_LANGUAGE) {
            // Looks up the display name of the user's chosen translate language, which falls back
            // to the device language when none was saved.
            TranslateLanguage translateLanguage = LRBApp.getInstance().translateLanguagesManager.getTranslateLanguage(LRBGlobals.getUserTranslateLanguage());
            title = LRBGlobals.getText(R.string.translate_language) + ": " + translateLanguage.languageName;
        } else if (menuItemType == MenuItemType.SIMULTANE) {
            // Dereferences availableApp, so a SIMULTANE item may be built only when it is
            // non-null, as both factories check.
            title = LRBApp.getInstance().simultaneAppsManager.availableApp.AppName + " App";
            imageName = LRBApp.getInstance().simultaneAppsManager.availableApp.AppIcon;
            subTitle = LRBGlobals.getText(R.string.simultane_title);
        }
    }

    /**
     * List order is display order: share, contact, review, translate language, flashcards, then
     * the optional companion app.
     */
    public static ArrayList<LRBMenuItem> getMenuItems() {
        ArrayList<LRBMenuItem> menuItems = new ArrayList<>();
        menuItems.add(new LRBMenuItem(MenuItemType.SHARE));
        menuItems.add(new LRBMenuItem(MenuItemType.CONTACT));
        menuItems.add(new LRBMenuItem(MenuItemType.REVIEW));
        menuItems.add(new LRBMenuItem(MenuItemType.TRANSLATE_LANGUAGE));
        menuItems.add(new LRBMenuItem(MenuItemType.FLASHCARDS));
        if (LRBApp.getInstance().simultaneAppsManager.availableApp != null) {
            menuItems.add(new LRBMenuItem(MenuItemType.SIMULTANE));
        }
        return menuItems;
    }
    
    public static ArrayList<LRBMenuItem> getPromotionItems() {
        ArrayList<LRBMenuItem> menuItems = new ArrayList<>();
        menuItems.add(new LRBMenuItem(MenuItemType.FLASHCARDS));
        if (LRBApp.getInstance().simultaneAppsManager.availableApp != null) {
            menuItems.add(new LRBMenuItem(MenuItemType.SIMULTANE));
        }
        return menuItems;
    }
}
