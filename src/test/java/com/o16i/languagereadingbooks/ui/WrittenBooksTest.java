/*
 * Robolectric tests for the written books list and the reader activity that displays a book's
 * chapters in a WebView. The shared openBook helper taps a list row, waits until the main activity
 * has started the reader intent, and builds a ReaderActivity from it. It then waits until the
 * app's progress dialog is no longer showing before any assertion. State passes between steps only
 * through the app's "FamousFiveSharedPref" preferences and the files extracted under
 * filesDir/lrb/<folder>. Tests that destroy a reader through its controller and reopen the book
 * check what survives in that shared state.
 */
package com.o16i.languagereadingbooks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.o16i.languagereadingbooks.AppTestSupport;
import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.MainActivity;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.models.Book;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The written books list and the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class WrittenBooksTest {

    /**
     * Recreated for every test.
     */
    private MainActivity main;

    @Before
    public void start() {
        main = AppTestSupport.startMainActivity().get();
    }

    /**
     * The reader's start intent can arrive after the click, so the helper polls with
     * peekNextStartedActivity, which leaves the intent queued, then takes it with
     * getNextStartedActivity. The controller is returned so callers can pause, stop and destroy
     * the reader and check what it saved.
     */
    private ActivityController<ReaderActivity> openBook(int position) {
        ListView books = main.findViewById(R.id.booksListView);
        books.performItemClick(null, position, 0);
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Tests take the dialog going away as the point at which extraction and the first chapter
        // load have finished.
        AppTestSupport.waitFor(() -> !LRBApp.getInstance().progressDialog.isShowing());
        return reader;
    }

    /**
     * The label reads as "current / total", for example "1 / 3" on opening.
     */
    private static String label(ReaderActivity reader) {
        return ((TextView) reader.findViewById(R.id.readerChapterLabel)).getText().toString();
    }

    private static WebView webView(ReaderActivity reader) {
        return reader.findViewById(R.id.readerWebView);
    }

    private static void click(ReaderActivity reader, int id) {
        reader.findViewById(id).performClick();
        // The wait gives the click's follow-up work a chance to run. The font loops below skip it
        // by calling performClick directly.
        AppTestSupport.idle(200);
    }

    /**
     * The same preferences file the reader writes, so tests read its stored values directly.
     */
    private static SharedPreferences prefs() {
        return LRBApp.getInstance().getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE);
    }

    @Test
    public void listShowsIdAndTitleWithTheCover() {
        ListView books = main.findViewById(R.id.booksListView);
        // Child 1 is the second laid-out row. Its name joins the book id and title with " - ".
        View row = books.getChildAt(1);
        assertEquals("2 - Река и мельница", ((TextView) row.findViewById(R.id.listViewBookName)).getText().toString());
        ImageView cover = row.findViewById(R.id.listViewBookImageView);
        // The cover is set some time after the row text, so the test polls for a drawable rather
        // than checking at once.
        AppTestSupport.waitFor(() -> cover.getDrawable() != null);
    }

    @Test
    public void openingABookExtractsItAndShowsTheFirstChapter() {
        ReaderActivity reader = openBook(0).get();
        assertEquals("Бабушкин сад", ((TextView) reader.findViewById(R.id.readerBookName)).getText().toString());
        assertEquals("1 / 3", label(reader));
        File chapter = new File(reader.getFilesDir(), "lrb/sad/Text/ch1.xhtml");
        assertTrue(chapter.exists());
        assertEquals("file://" + chapter.getPath(), shadowOf(webView(reader)).getLastLoadedUrl());
    }

    @Test
    public void aBookOpensEvenWhenItsTabIsLeftBeforeTheStart() {
        ((ListView) main.findViewById(R.id.booksListView)).performItemClick(null, 0, 0);
        ((BottomNavigationView) main.findViewById(R.id.mainNavigation)).setSelectedItemId(R.id.navigationMenu);
        // Forces the tab switch to complete straight away, so the book list's fragment is replaced
        // before the pending open has finished. Position 0 must still start the reader with BookId
        // 1.
        main.getSupportFragmentManager().executePendingTransactions();
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("BookId", 0));
    }

    @Test
    public void chaptersAreFoundBesideAnOpfThatLiesInAFolder() throws Exception {
        // Builds an already extracted book by hand. container.xml points at OEBPS/content.opf, and
        // the chapter href in the manifest is resolved against the opf's folder. That is why the
        // expected URL is OEBPS/Text/ch1.xhtml rather than Text/ch1.xhtml.
        File folder = new File(main.getFilesDir(), "lrb/folder");
        new File(folder, "META-INF").mkdirs();
        new File(folder, "OEBPS").mkdirs();
        Files.write(new File(folder, "META-INF/container.xml").toPath(),
                "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "OEBPS/content.opf").toPath(),
                "<package><manifest><item id=\"c1\" href=\"Text/ch1.xhtml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>".getBytes(StandardCharsets.UTF_8));
        // Adds book 5 to the shared books list so the reader can find it by the BookId extra.
        LRBApp.getInstance().booksManager.books.add(new Book(5, "folder", "Папка"));
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, new Intent(main, ReaderActivity.class).putExtra("BookId", 5)).setup().get();
        AppTestSupport.waitFor(() -> !LRBApp.getInstance().progressDialog.isShowing());
        assertEquals("file://" + new File(folder, "OEBPS/Text/ch1.xhtml").getPath(), shadowOf(webView(reader)).getLastLoadedUrl());
    }

    @Test
    public void chaptersTurn_scrollIsKeptPerChapter_andTheBookReopensWhereItWasLeft() {
        ActivityController<ReaderActivity> controller = openBook(0);
        ReaderActivity reader = controller.get();
        // Scroll offset 120 on chapter one is saved when the chapter turns, under key
        // LastLocation-<folder>-<zero-based chapter index>, hence "LastLocation-sad-0".
        webView(reader).scrollTo(0, 120);
        click(reader, R.id.readerNextImageCover);
        assertEquals("2 / 3", label(reader));
        assertTrue(shadowOf(webView(reader)).getLastLoadedUrl().endsWith("lrb/sad/Text/ch2.xhtml"));
        assertEquals(120, prefs().getInt("LastLocation-sad-0", 0));
        click(reader, R.id.readerNextImageCover);
        // Two further nexts from 2 / 3 stop at 3 / 3, so stepping past the last chapter does
        // nothing.
        click(reader, R.id.readerNextImageCover);
        assertEquals("3 / 3", label(reader));
        click(reader, R.id.readerPrevImageCover);
        assertEquals("2 / 3", label(reader));

        // The turn-off control finishes the reader. Reopening later lands on chapter 2, the one
        // showing when it closed.
        click(reader, R.id.readerTurnOffImageCover);
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        ReaderActivity reopened = openBook(0).get();
        assertEquals("2 / 3", label(reopened));
        assertTrue(shadowOf(webView(reopened)).getLastLoadedUrl().endsWith("lrb/sad/Text/ch2.xhtml"));
    }

    @Test
    public void nightModeTogglesAndIsKept() {
        ActivityController<ReaderActivity> controller = openBook(0);
        ReaderActivity reader = controller.get();
        // In day mode the WebView background is #FFF6E5.
        assertEquals(Color.parseColor("#FFF6E5"), shadowOf(webView(reader)).getBackgroundColor());
        click(reader, R.id.readerNightModeImageCover);
        assertTrue(prefs().getBoolean("NightMode", false));
        assertEquals(Color.BLACK, shadowOf(webView(reader)).getBackgroundColor());
        // In night mode the view turns black and the page body colour is set by script.
        assertEquals("document.getElementsByTagName('body')[0].bgColor= '#1e272e'", shadowOf(webView(reader)).getLastEvaluatedJavascript());
        controller.pause().stop().destroy();

        ReaderActivity reopened = openBook(0).get();
        assertEquals(Color.BLACK, shadowOf(webView(reopened)).getBackgroundColor());
        // The default of true in the next check makes it fail if the key were absent rather than
        // false.
        click(reopened, R.id.readerNightModeImageCover);
        assertFalse(prefs().getBoolean("NightMode", true));
    }

    @Test
    public void fontSizeStepsAndStaysWithin12And32_andTheReaderKeepsTheirPlace() {
        ReaderActivity reader = openBook(0).get();
        webView(reader).scrollTo(0, 150);
        // One step up from the starting size gives 17, and the size is applied to the page by
        // script as a px value.
        click(reader, R.id.readerFontIncreaseImageCover);
        assertEquals(17, prefs().getInt("FontSize", 0));
        assertTrue(shadowOf(webView(reader)).getLastEvaluatedJavascript().contains("font-size: 17px"));
        // Answering the font script's callback is what lets the reader restore the 150 offset
        // saved before the size change.
        shadowOf(webView(reader)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        AppTestSupport.idle(200);
        assertEquals(150, webView(reader).getScrollY());
        click(reader, R.id.readerFontDecreaseImageCover);
        click(reader, R.id.readerFontDecreaseImageCover);
        // Two steps down from 17 give 15.
        assertEquals(15, prefs().getInt("FontSize", 0));

        // Twenty steps up from 15 would reach 35, but the size stops at 32.
        for (int i = 0; i < 20; i++) {
            reader.findViewById(R.id.readerFontIncreaseImageCover).performClick();
        }
        assertEquals(32, prefs().getInt("FontSize", 0));
        // Twenty-five steps down from 32 would reach 7, but the size stops at 12, and 12 is still
        // written to the page.
        for (int i = 0; i < 25; i++) {
            reader.findViewById(R.id.readerFontDecreaseImageCover).performClick();
        }
        assertEquals(12, prefs().getInt("FontSize", 0));
        assertTrue(shadowOf(webView(reader)).getLastEvaluatedJavascript().contains("font-size: 12px"));
    }

    @Test
    public void aTapOnThePageShowsOrHidesTheHeaderAndFooter() {
        ReaderActivity reader = openBook(0).get();
        View header = reader.findViewById(R.id.readerHeaderView);
        View footer = reader.findViewById(R.id.readerFooterView);
        View banner = reader.findViewById(R.id.readerAdView);
        // The first tap hides header and footer and shows the banner. The second restores them and
        // makes the banner INVISIBLE, so it keeps its space without being drawn.
        tap(webView(reader), 0, 0);
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        tap(webView(reader), 0, 0);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // A drag longer than the tap threshold scrolls; it leaves the menu hidden.
        tap(webView(reader), 0, 300);
        // The header was visible before this drag, and after it the header is GONE.
        assertEquals(View.GONE, header.getVisibility());
    }

    /**
     * Sends one press and one release at x = 10 with zero times and meta state. Equal y values
     * make a tap, while a 300 pixel difference makes a drag.
     */
    private static void tap(View view, float fromY, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void selectionMenuCopiesTranslatesAndSpeaksTheSelectedText() throws Exception {
        // commit writes synchronously, so the reader sees "de" as the target language from its
        // first lookup.
        prefs().edit().putString("TranslateLanguage", "de").commit();
        ReaderActivity reader = openBook(0).get();
        RoboMenu menu = startSelection(reader);
        // The menu already held "Select all", yet ends with exactly three items: copy, translate
        // and speak at indices 0 to 2.
        assertEquals(3, menu.size());

        // The page answer is a JSON string literal, as evaluateJavascript callbacks deliver it.
        // The copy must decode it, turning "Аня любит \"сад\"" with its outer quotes into Аня
        // любит "сад".
        chooseAndAnswer(reader, menu, 0, "\"Аня любит \\\"сад\\\"\"");
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Аня любит \"сад\"", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chooseAndAnswer(reader, menu, 1, "\"Аня любит сад\"");
        Intent translate = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, translate.getAction());
        // The source language is ru, from the book, and the target is de, from the saved
        // preference. The text is URL-encoded as UTF-8.
        assertEquals("https://translate.google.com/?sl=ru&tl=de&text=" + URLEncoder.encode("Аня любит сад", "utf-8") + "&op=translate",
                translate.getDataString());

        ShadowTextToSpeech speaker = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech is only set to Russian once the engine reports a successful init, so this must
        // come before the speak item is used.
        speaker.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("ru", speaker.getCurrentLanguage().getLanguage());
        chooseAndAnswer(reader, menu, 2, "\"Аня любит сад\"");
        assertEquals("Аня любит сад", speaker.getLastSpokenText());

        // One character over the engine's limit is refused with a toast. The last spoken text
        // stays the earlier sentence.
        String tooLong = "a".repeat(TextToSpeech.getMaxSpeechInputLength() + 1);
        chooseAndAnswer(reader, menu, 2, "\"" + tooLong + "\"");
        assertEquals("Maximum text length must be " + TextToSpeech.getMaxSpeechInputLength(), ShadowToast.getTextOfLatestToast());
        assertEquals("Аня любит сад", speaker.getLastSpokenText());
    }

    private static RoboMenu startSelection(ReaderActivity reader) {
        // A minimal ActionMode whose only working member is getMenu. The reader receives it
        // through onActionModeStarted and fills the RoboMenu the test then clicks.
        RoboMenu menu = new RoboMenu(reader);
        menu.add("Select all");
        reader.onActionModeStarted(new ActionMode() {
            @Override public void setTitle(CharSequence title) { }
            @Override public void setTitle(int resId) { }
            @Override public void setSubtitle(CharSequence subtitle) { }
            @Override public void setSubtitle(int resId) { }
            @Override public void setCustomView(View view) { }
            @Override public void invalidate() { }
            @Override public void finish() { }
            @Override public Menu getMenu() { return menu; }
            @Override public CharSequence getTitle() { return null; }
            @Override public CharSequence getSubtitle() { return null; }
            @Override public View getCustomView() { return null; }
            @Override public MenuInflater getMenuInflater() { return null; }
        });
        return menu;
    }

    /** Taps a selection menu item and hands the page's answer to the script callback. */
    private static void chooseAndAnswer(ReaderActivity reader, RoboMenu menu, int index, String scriptResult) {
        ((RoboMenuItem) menu.getItem(index)).click();
        // The callback is taken after the click, so it is the one that click's script registered.
        shadowOf(webView(reader)).getLastEvaluatedJavascriptCallback().onReceiveValue(scriptResult);
        AppTestSupport.idle(300);
    }

    @Test
    public void aBookWithoutItsEpubOpensNoChapter_andAnExtractedBookIsNotUnzippedAgain() throws Exception {
        // Book 4 has neither an epub nor an extracted folder. The reader still dismisses the
        // progress dialog, but shows an empty label and loads no URL.
        LRBApp.getInstance().booksManager.books.add(new Book(4, "missing", "Нет книги"));
        Intent intent = new Intent(main, ReaderActivity.class).putExtra("BookId", 4);
        ReaderActivity missing = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        AppTestSupport.waitFor(() -> !LRBApp.getInstance().progressDialog.isShowing());
        assertEquals("", label(missing));
        assertNull(shadowOf(webView(missing)).getLastLoadedUrl());

        ActivityController<ReaderActivity> first = openBook(2);
        File chapter = new File(first.get().getFilesDir(), "lrb/gorod/Text/ch1.xhtml");
        // The extracted chapter is overwritten before reopening. If the book were unzipped again,
        // this content would be replaced.
        Files.write(chapter.toPath(), "<p>changed</p>".getBytes(StandardCharsets.UTF_8));
        first.pause().stop().destroy();
        ReaderActivity again = openBook(2).get();
        // Reopening starts again at 1 / 3, since no chapter was turned before the first reader was
        // destroyed.
        assertEquals("1 / 3", label(again));
        assertEquals("<p>changed</p>", new String(Files.readAllBytes(chapter.toPath()), StandardCharsets.UTF_8));
        assertNotNull(shadowOf(webView(again)).getLastLoadedUrl());
    }
}
