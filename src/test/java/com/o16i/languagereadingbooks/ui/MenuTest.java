/*
 * Robolectric tests that drive the main screen's menu tab and the flashcard and promotion screens
 * it leads to. Before each test the main activity is started, the menu tab is selected and its
 * list is kept in `menu`. Each test taps rows by position and reads the intent the activity then
 * started from its shadow. It also compares the exact sequence of analytics messages logged under
 * the "FirebaseAnalytics" tag. Row positions are fixed: 0 share, 1 contact, 2 review, 3 translate
 * language, 4 flashcards, with the companion row appended last only when an app exists for the
 * language.
 */
package com.o16i.languagereadingbooks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.o16i.languagereadingbooks.AppTestSupport;
import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.MainActivity;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.models.LRBMenuItem;
import com.o16i.languagereadingbooks.models.MenuItemType;
import com.o16i.languagereadingbooks.models.SimultaneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The menu, the flashcard apps, the companion app and the promotion screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Web store link expected both in the share text and as the rate fallback. Every event here
     * carries fromAppLanguage=ru, so the tests assume the app's book language is Russian.
     */
    private static final String STORE_LINK = "http://play.google.com/store/apps/details?id=com.o16i.languagereadingbooks.russian";

    private MainActivity main;
    private ListView menu;

    @Before
    public void showMenuTab() {
        main = AppTestSupport.startMainActivity().get();
        ((BottomNavigationView) main.findViewById(R.id.mainNavigation)).setSelectedItemId(R.id.navigationMenu);
        // The menu list is looked up only after the tab change has been given time to run.
        AppTestSupport.idle(100);
        menu = main.findViewById(R.id.menuListView);
    }

    /**
     * A null view and id 0 are passed, so the row click handler can only go by position.
     * getNextStartedActivity removes the intent it returns, so successive calls each see the
     * intent of their own tap, or null if nothing was started.
     */
    private Intent tapRow(int position) {
        menu.performItemClick(null, position, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Asks the adapter for a fresh row with no view to reuse, so the text is what the adapter
     * would render now. After the language change this shows the new title without waiting for the
     * list to redraw.
     */
    private static String rowText(ListView list, int position, int textId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /**
     * Only the message part of each entry is kept. Tests compare the whole list, so one extra or
     * missing event fails them.
     */
    private static List<String> analyticsEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void shareOffersTheMessageWithTheStoreLink() {
        Intent chooser = tapRow(0);
        // The share row does not send directly: it starts a chooser whose EXTRA_INTENT holds the
        // ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Improve your Russian language skills with this app Russian Reading Books " + STORE_LINK,
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(List.of("didClickShare {fromAppLanguage=ru}"), analyticsEvents());
    }

    @Test
    public void contactOpensTheMailChooser() {
        Intent chooser = tapRow(1);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The "message/rfc822" type is what limits the chooser to mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Android - Russian Reading Books", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of("didClickContact {fromAppLanguage=ru}"), analyticsEvents());
    }

    @Test
    public void rateOpensTheMarketLink_orTheWebLinkWhenNoStoreAppHandlesIt() {
        assertEquals("market://details?id=com.o16i.languagereadingbooks.russian", tapRow(2).getDataString());

        // From here startActivity fails for intents that nothing resolves. Only the web link is
        // registered, so the market intent fails and the second tap must fall back to STORE_LINK.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)), new ResolveInfo());
        assertEquals(STORE_LINK, tapRow(2).getDataString());
        // One review event per tap: the event is logged whichever link ends up opened.
        assertEquals(List.of("didClickWriteReview {fromAppLanguage=ru}", "didClickWriteReview {fromAppLanguage=ru}"), analyticsEvents());
    }

    @Test
    public void translateLanguageIsPickedSavedAndNamedInTheMenu() {
        // Nothing is saved yet, so the title follows the default locale, which is English under
        // Robolectric.
        assertEquals("Translate Language: English", rowText(menu, 3, R.id.menuTextView));
        tapRow(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is the first child of the dialog's custom view. Its maximum equals the list
        // size minus one, so values are indices into translateLanguagesManager.languages.
        NumberPicker picker = (NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(LRBApp.getInstance().translateLanguagesManager.languages.size() - 1, picker.getMaxValue());
        // Index 5 is the entry the test expects to be saved as "de" and shown as German.
        picker.setValue(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(400);
        // The choice is saved as a language code under "TranslateLanguage" in the app's shared
        // preferences, not as the picker index.
        assertEquals("de", LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", 0).getString("TranslateLanguage", ""));
        assertEquals("Translate Language: German", rowText(menu, 3, R.id.menuTextView));
    }

    @Test
    public void withNothingSavedTheRowNamesTheDeviceLanguage_evenOneTheListLacks() {
        // Locale.setDefault changes the JVM-wide default. The title is read from a newly built
        // LRBMenuItem, so it reflects the locale at construction time. Swedish is not expected in
        // the picker list, yet it is still named.
        Locale.setDefault(new Locale("sv"));
        assertEquals("Translate Language: Swedish", new LRBMenuItem(MenuItemType.TRANSLATE_LANGUAGE).title);
        Locale.setDefault(Locale.FRANCE);
        assertEquals("Translate Language: French", new LRBMenuItem(MenuItemType.TRANSLATE_LANGUAGE).title);
    }

    @Test
    public void flashcardAppsAreListedAndOpenTheirStorePage() {
        Intent open = tapRow(4);
        assertEquals(FlashcardsActivity.class.getName(), open.getComponent().getClassName());
        // Built from the intent the menu started, so the activity receives whatever extras the
        // menu put in it.
        FlashcardsActivity flashcards = Robolectric.buildActivity(FlashcardsActivity.class, open).setup().get();
        ListView apps = flashcards.findViewById(R.id.flashcardsListView);
        assertEquals(2, apps.getAdapter().getCount());
        assertEquals("Russian Flashcards", rowText(apps, 0, R.id.listViewMenuText));

        // Row 1 is the words app. Its tap opens a web store page and logs an event carrying that
        // app's title, after the "opened" event logged at start.
        apps.performItemClick(null, 1, 0);
        Intent store = shadowOf(flashcards).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.o16i.flashcards.words.russian", store.getDataString());
        assertEquals(List.of("FlashcardsOpened {fromAppLanguage=ru}",
                "FlashcardClicked {fromAppLanguage=ru, title=Russian Words Flashcards}"), analyticsEvents());
    }

    @Test
    public void rowsComeInTheirOrder_andTheCompanionRowOnlyWithAnAppForTheLanguage() {
        assertEquals(5, menu.getAdapter().getCount());
        MenuItemType[] types = {MenuItemType.SHARE, MenuItemType.CONTACT, MenuItemType.REVIEW,
                MenuItemType.TRANSLATE_LANGUAGE, MenuItemType.FLASHCARDS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], ((LRBMenuItem) menu.getAdapter().getItem(i)).menuItemType);
        }
        // The expected title ends in the invisible U+FE0F variation selector, so the comparison
        // only passes if the row text carries it too.
        assertEquals("Russian Flashcard Apps\uFE0F", rowText(menu, 4, R.id.listViewMenuText));
        assertEquals("Learn words with flashcards", rowText(menu, 4, R.id.listViewMenuTopText));

        // Mutates the shared LRBApp singleton: a SimultaneApp for language "ru" is added, then
        // findAvailableApp is rerun so the manager can pick it. Only then does getMenuItems add a
        // sixth row.
        LRBApp.getInstance().simultaneAppsManager.apps.add(new SimultaneApp("Russian Reading and Listening", "https://example.org/ru", "flashcards_ru", "ru"));
        LRBApp.getInstance().simultaneAppsManager.findAvailableApp();
        ArrayList<LRBMenuItem> items = LRBMenuItem.getMenuItems();
        assertEquals(6, items.size());
        assertEquals(MenuItemType.SIMULTANE, items.get(5).menuItemType);
        // The row title is the app's name with " App" appended.
        assertEquals("Russian Reading and Listening App", items.get(5).title);

        // With the companion app available, the promotion list has the companion at row 1, whose
        // tap opens the app's own link.
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        ListView list = promotion.findViewById(R.id.promotionListView);
        list.performItemClick(null, 1, 0);
        assertEquals("https://example.org/ru", shadowOf(promotion).getNextStartedActivity().getDataString());
        // Only checks that the click event is among those logged, not the full sequence.
        assertTrue(analyticsEvents().contains("SimultaneClicked {fromAppLanguage=ru, title=Russian Reading and Listening}"));
    }

    @Test
    public void theStarOpensThePromotionScreen_whoseFlashcardsRowOpensTheFlashcardApps() {
        ((BottomNavigationView) main.findViewById(R.id.mainNavigation)).setSelectedItemId(R.id.navigationWritten);
        // The star item is clicked only after switching to the written tab.
        AppTestSupport.idle(100);
        // clickMenuItem returns whether the activity handled the item, so false here means the
        // star was not handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.starMenuItem));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), open.getComponent().getClassName());

        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, open).setup().get();
        ListView list = promotion.findViewById(R.id.promotionListView);
        // With no companion app for the language, the promotion screen holds a single row, the
        // flashcards entry.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(FlashcardsActivity.class.getName(), shadowOf(promotion).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of("didClickStarMenu {fromAppLanguage=ru}", "FlashcardsOpened {fromAppLanguage=ru}"), analyticsEvents());
    }
}
