/*
 * Shows one book in a WebView, one chapter at a time, with a header and footer that a tap toggles,
 * night mode, font sizing, a custom text-selection menu and a banner ad. onCreate finds the book
 * from the intent's id, shows a progress dialog and asks the books manager to extract chapters.
 * When the chapters arrive the dialog is dismissed, and its dismiss listener loads the saved
 * chapter. Each page load then reapplies night mode and font size through injected JavaScript, and
 * restoring the saved scroll offset follows the font step. Last chapter, per-chapter scroll
 * offsets, night mode and font size live in one private SharedPreferences file, the book-specific
 * keys built from the book's bookUid.
 */
package com.o16i.languagereadingbooks.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.managers.BooksManager;
import com.o16i.languagereadingbooks.managers.LRBGlobals;
import com.o16i.languagereadingbooks.models.Book;
import com.o16i.languagereadingbooks.models.BookChapter;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class ReaderActivity extends AppCompatActivity {

    /**
     * Looked up once in onCreate; its bookName fills the labels and its bookUid is part of every
     * stored key that belongs to this book.
     */
    private Book book;

    private WebView webView;
    private TextView chapterTextView;
    private TextView bookNameTextView;
    private LinearLayout headerView;
    private RelativeLayout footerView;
    private RelativeLayout nightModeView;
    private RelativeLayout fontIncreaseView;
    private RelativeLayout fontDecreaseView;
    private RelativeLayout turnOffView;
    private RelativeLayout prevView;
    private RelativeLayout nextView;

    private AdView adView;
    /**
     * True while the action bar and system bars are shown; hide and show keep it in step.
     */
    private boolean mVisible;

    /**
     * Where the current finger-down happened, kept until the matching up event so isAClick can
     * measure how far the finger moved.
     */
    private float webViewTouchStartX;
    private float webViewTouchStartY;
    /**
     * Whether the header and footer are shown; onCreate sets it true, so the first finger-down
     * hides them.
     */
    private boolean isMenuVisible;

    private static final boolean AUTO_HIDE = true;
    /**
     * How long a touch on a control delays auto-hiding, through mDelayHideTouchListener.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Gap between the two steps of hide and of show: the action bar changes first, the system bars
     * this many milliseconds later.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    private final Handler mHideHandler = new Handler();

    /**
     * Second step of hide: puts the reader into immersive sticky fullscreen, where a swipe brings
     * the system bars back only briefly before they hide again on their own.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Second step of show: brings the action bar back after the system bars have been restored.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    /**
     * Posted by delayedHide; at most one copy is pending because delayedHide removes the earlier
     * one first.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Each touch restarts the 3000 ms hide countdown; returning false lets the touched view handle
     * the event as usual.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };
    /**
     * Empty until the books manager's callback replaces it; until then getChapter finds nothing
     * and chapter loads do nothing.
     */
    private ArrayList<BookChapter> chapters = new ArrayList<>();
    /**
     * Keeps loadBanner to one ad request per activity, although onPageFinished runs on every
     * chapter load.
     */
    private boolean didLoadBannerOnce = false;
    /**
     * Largest movement in pixels, on either axis, that still counts as a tap.
     */
    private int CLICK_ACTION_THRESHOLD = 200;
    /**
     * Number of the chapter on screen, -1 until the first one loads; it keys saved scroll offsets
     * and drives prev, next and the label.
     */
    private int lastChapterNumber = -1;

    private boolean isOnNightMode = false;
    /**
     * Default used before applyFontSize reads the stored value; the font buttons keep it between
     * 12 and 32.
     */
    private int fontSize = 16;

    TextToSpeech speaker;
    /**
     * Set in onPause so onResume knows the speech engine must be rebuilt.
     */
    private boolean wasPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        isMenuVisible = true;

        // Falls back to book id 1 when the intent carries no BookId.
        int bookId = getIntent().getIntExtra("BookId", 1);
        book = LRBApp.getInstance().booksManager.getBook(bookId);

        chapterTextView = findViewById(R.id.readerChapterLabel);
        Typeface typeface = Typeface.createFromAsset(LRBApp.getInstance().getAssets(), "Fonts/SourceSansPro-Regular.ttf");
        chapterTextView.setTypeface(typeface);

        bookNameTextView = findViewById(R.id.readerBookName);
        bookNameTextView.setTypeface(typeface);
        bookNameTextView.setText(book.bookName);

        headerView = findViewById(R.id.readerHeaderView);
        footerView = findViewById(R.id.readerFooterView);
        nightModeView = findViewById(R.id.readerNightModeImageCover);
        fontIncreaseView = findViewById(R.id.readerFontIncreaseImageCover);
        fontDecreaseView = findViewById(R.id.readerFontDecreaseImageCover);
        turnOffView = findViewById(R.id.readerTurnOffImageCover);
        prevView = findViewById(R.id.readerPrevImageCover);
        nextView = findViewById(R.id.readerNextImageCover);
        adView = findViewById(R.id.readerAdView);

        nightModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNightMode();
            }
        });
        // Close button: the scroll offset is read now and written 100 ms later, the chapter number
        // is written at once, then the activity ends.
        turnOffView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveScrollPosition();
                saveState();
                finish();
            }
        });
        // At either end of the book the neighbour lookup returns null, so prev and next leave the
        // page unchanged there, though the scroll offset is still saved.
        prevView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPrevPage();
            }
        });
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextPage();
            }
        });
        fontIncreaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseFontSize();
            }
        });
        fontDecreaseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseFontSize();
            }
        });

        webView = findViewById(R.id.readerWebView);
        // JavaScript must be on, because night mode, font size and the selection menu all work by
        // evaluating scripts in the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Lets loadUrl open file URLs, as the chapter hrefs passed to it may be.
        webView.getSettings().setAllowFileAccess(true);
        // Called before any page exists, so at first only the view background follows the stored
        // mode; the page styling is applied again in onPageFinished.
        setNightMode();
        setBackgroundColor();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                applyNightMode();
                applyFontSize();
                loadBanner();
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger-down hides the header and footer at once but leaves isMenuVisible as it
                // was, so the up event can tell whether the menu was open when the touch began.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    webViewTouchStartX = event.getX();
                    webViewTouchStartY = event.getY();
                    if (isMenuVisible) {
                        hideMenu();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    float webViewTouchEndX = event.getX();
                    float webViewTouchEndY = event.getY();
                    // If the menu was open at finger-down, toggleMenu clears the flag and hides
                    // again, so it stays closed; if it was closed, it opens. Down at (100, 100)
                    // and up at (120, 130) moves less than 200 on both axes and counts as a tap.
                    if (isAClick(webViewTouchStartX, webViewTouchEndX, webViewTouchStartY, webViewTouchEndY)) {
                        toggleMenu();
                    } else {
                        // Not a tap: the menu stays hidden, as the touch start left it.
                        isMenuVisible = false;
                    }
                }
                // Returning false lets the WebView still scroll and start text selection from the
                // same events.
                return false;
            }
        });

        getSupportActionBar().setTitle(book.bookName);

        // The dismiss listener goes on the dialog this call creates and must be set before
        // extraction can finish and dismiss it.
        LRBApp.getInstance().showProgressDialog(this, LRBGlobals.getText(R.string.please_wait_book));
        LRBApp.getInstance().progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Loading waits for the dismiss so that chapters is already filled: the extraction
                // callback assigns it before it posts the dismiss.
                hide();
                loadPage();
                setNightMode();
            }
        });
        // The callback stores the chapters on whatever thread delivers them, then posts the dialog
        // work to the UI thread.
        LRBApp.getInstance().booksManager.extractBook(book, new BooksManager.BookExtractBlock() {
            @Override
            public void didReceiveBookChapters(ArrayList<BookChapter> chapters) {
                ReaderActivity.this.chapters = chapters;
                ReaderActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LRBApp.getInstance().progressDialog.dismiss();
                        delayedHide(UI_ANIMATION_DELAY);
                    }
                });
            }
        });

        // Initialize TTS
        initSpeaker();
    }

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    public void onStop() {
        // The engine is shut down whenever the activity stops; onResume builds a new one.
        speaker.shutdown(); // Shutdown tts
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause always comes before onStop, so after a pause or a stop this flag is set and a
        // fresh engine replaces the old one, which is shut down first unless onStop already did.
        // hide() is called again to restore fullscreen.
        if (wasPaused) {
            wasPaused = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speaker.shutdown();
                    initSpeaker();
                    hide();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the bars shortly after creation completes, replacing any hide already pending.
        delayedHide(100);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Custom selection menu ///////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActionModeStarted(final ActionMode mode) {
        // Replaces the system selection actions with Copy, Translate and Listen; each reads the
        // selection from the page with a script and ends the action mode 200 ms later.
        Menu menu = mode.getMenu();
        // Clearing first removes the default items, so only the three added below appear.
        menu.clear();
        menu.add(LRBGlobals.getText(R.string.copy))
                .setEnabled(true)
                .setVisible(true)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (null != webView) {
                            // The script result reaches the callback as a JSON value, so a string
                            // arrives quoted and escaped; selectionText takes the text out of it.
                            webView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String selectedText) {
                                            copyText(selectionText(selectedText));
                                        }
                                    });
                        }

                        // Finishing is delayed so the selection is still in place when the
                        // asynchronous script above reads it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mode.finish();
                            }
                        }, 200);

                        // Returning true marks the click as handled.
                        return true;
                    }
                });

        menu.add(LRBGlobals.getText(R.string.translate))
                .setEnabled(true)
                .setVisible(true)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (null != webView) {
                            webView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String selectedText) {
                                            translateText(selectionText(selectedText));
                                        }
                                    });
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mode.finish();
                            }
                        }, 200);

                        return true;
                    }
                });

        menu.add(LRBGlobals.getText(R.string.listen))
                .setEnabled(true)
                .setVisible(true)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (null != webView) {
                            webView.evaluateJavascript("(function(){return window.getSelection().toString()})()",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String selectedText) {
                                            readText(selectionText(selectedText));
                                        }
                                    });
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mode.finish();
                            }
                        }, 200);

                        return true;
                    }
                });

        super.onActionModeStarted(mode);
    }

    /**
     * Undoes the JSON quoting of the script result by wrapping it as a one-element array: a result
     * of "a\nb" becomes a, a newline, then b. A result that does not parse is returned unchanged.
     */
    private static String selectionText(String scriptResult) {
        try {
            return new JSONArray("[" + scriptResult + "]").getString(0);
        } catch (JSONException e) {
            return scriptResult;
        }
    }

    private void translateText(String text) {
        try {
            // Encoding makes the text usable as a query value; a space becomes a plus sign, so
            // "guten Tag" is sent as guten+Tag.
            String encodedSelectedText = URLEncoder.encode(text, "utf-8");
            // The source language is the app's reading language and the target is the user's
            // chosen one; the URL opens in whichever app handles viewing it.
            String url = "https://translate.google.com/?sl=" + LRBGlobals.getAppsTranslateLanguage() + "&tl=" + LRBGlobals.getUserTranslateLanguage() + "&text=" + encodedSelectedText + "&op=translate";
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webIntent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Language Reading Books", text);
        // Replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(clip);
    }

    private void readText(String text) {
        // Text longer than the engine's input limit gets a toast naming the limit and is not
        // spoken.
        int maxSpeechInputLength = TextToSpeech.getMaxSpeechInputLength();
        if (text.length() > maxSpeechInputLength) {
            Toast.makeText(getApplicationContext(), "Maximum text length must be " + maxSpeechInputLength,
                    Toast.LENGTH_LONG).show();
        }
        else {
            // QUEUE_FLUSH stops any speech in progress and drops anything queued, so a new
            // selection is spoken at once.
            speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, "");
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Fullscreen //////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Hides the action bar now and the system bars 300 ms later; a pending show step is cancelled
     * so it cannot undo this.
     */
    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mVisible = false;

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Mirror of hide: the layout flags keep content laid out behind the returning system bars, and
     * the action bar follows 300 ms later.
     */
    private void show() {
        // Show the system bar
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * A second call before the first fires moves the hide to the new delay instead of adding
     * another.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Flips isMenuVisible and sets the header, footer and ad to match.
     */
    private void toggleMenu() {
        if (isMenuVisible) {
            isMenuVisible = false;
            hideMenu();
        } else {
            isMenuVisible = true;
            showMenu();
        }
    }

    /**
     * The menu and the banner take turns: showing the menu makes the ad invisible while it still
     * keeps its layout space.
     */
    private void showMenu() {
        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
        adView.setVisibility(View.INVISIBLE);
    }

    /**
     * GONE frees the header and footer space, and the ad shows in their place.
     */
    private void hideMenu() {
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        adView.setVisibility(View.VISIBLE);
    }

    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        // Both axes must move at most the threshold: a move of exactly 200 is still a tap, while
        // start (100, 100) and end (150, 400) is not, since Y moved 300.
        return !(differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD);
    }

    /**
     * Chapters
     */
    private void loadPrevPage() {
        // The scroll offset is saved before loadChapter runs, because saveScrollPosition reads
        // lastChapterNumber, which loadChapter replaces with the neighbour's number.
        BookChapter prevChapter = getChapter(lastChapterNumber - 1);
        saveScrollPosition();
        loadChapter(prevChapter);
    }
    private void loadNextPage() {
        BookChapter nextChapter = getChapter(lastChapterNumber + 1);
        saveScrollPosition();
        loadChapter(nextChapter);
    }
    /**
     * Restores the chapter saved for this book under LastChaper- plus bookUid, or chapter 0 when
     * none is stored.
     */
    private void loadPage() {
        SharedPreferences preferences = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
        lastChapterNumber =
                preferences.getInt("LastChaper-" + book.bookUid, 0);
        BookChapter chapter = getChapter(lastChapterNumber);
        loadChapter(chapter);
    }
    /**
     * A null chapter leaves the page, label and lastChapterNumber untouched; otherwise the load
     * triggers onPageFinished, which restyles the page.
     */
    private void loadChapter(BookChapter chapter) {
        if (chapter == null) {
            return;
        }
        lastChapterNumber = chapter.chapterNumber;
        webView.loadUrl(chapter.chapterHref);
        setChapterLabel();
    }
    /**
     * Matches on chapterNumber rather than list position, so numbers need not equal indexes;
     * returns null when no chapter has that number.
     */
    private BookChapter getChapter(int chapterNumber) {
        for (int i = 0; i < chapters.size(); i++) {
            BookChapter chapter = chapters.get(i);
            if (chapter.chapterNumber == chapterNumber) {
                return chapter;
            }
        }
        return null;
    }
    private void setChapterLabel() {
        // The addition happens before the string joins, so chapter 0 of 12 reads 1 / 12.
        chapterTextView.setText(lastChapterNumber + 1 + " / " + chapters.size());
    }

    /**
     * Save State
     */
    private void saveState() {
        // commit writes synchronously, so the chapter number is stored before the close handler
        // calls finish.
        SharedPreferences sharedPREFS = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPREFS.edit();
        editor.putInt("LastChaper-" + book.bookUid, lastChapterNumber);
        editor.commit();
    }

    /**
     * Night Mode
     */
    private void setNightMode() {
        // Reads the stored mode, off by default, and applies it.
        SharedPreferences preferences = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
        isOnNightMode = preferences.getBoolean("NightMode", false);
        applyNightMode();
    }
    /**
     * Applies the new mode first, then stores it so the next book opens in the same mode.
     */
    private void toggleNightMode() {
        isOnNightMode = !isOnNightMode;
        applyNightMode();

        SharedPreferences sharedPREFS = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPREFS.edit();
        editor.putBoolean("NightMode", isOnNightMode);
        editor.commit();
    }
    private void applyNightMode() {
        // Posted to the UI thread because WebView methods must be called there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19 (KitKat); on older systems only the view
                // background changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Sets the body's text fill color and its bgColor attribute; applyFontSize
                    // later rewrites the style but leaves bgColor alone.
                    if (isOnNightMode) {
                        // On
                        webView.evaluateJavascript("document.getElementsByTagName('body')[0].style.webkitTextFillColor= '#f3f3f3'", null);
                        webView.evaluateJavascript("document.getElementsByTagName('body')[0].bgColor= '#1e272e'", null);
                    }
                    else {
                        // Off
                        webView.evaluateJavascript("document.getElementsByTagName('body')[0].style.webkitTextFillColor= '#1e272e'", null);
                        webView.evaluateJavascript("document.getElementsByTagName('body')[0].bgColor= '#fff6e5'", null);
                    }
                }
                setBackgroundColor();
            }
        });
    }
    private void setBackgroundColor() {
        if (isOnNightMode) {
            // The view's own background shows while a page loads and wherever the page body does
            // not cover it.
            webView.setBackgroundColor(getResources().getColor(R.color.black));
        }
        else {
            webView.setBackgroundColor(getResources().getColor(R.color.yello_paper));
        }
    }

    /**
     * Scroll position
     */
    private void saveScrollPosition() {
        // Offset and chapter are read now, before any navigation changes them; only the write is
        // delayed 100 ms.
        final int scrollPos = webView.getScrollY();
        final int saveChapter = lastChapterNumber;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPREFS = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPREFS.edit();
                editor.putInt("LastLocation-" + book.bookUid + "-" + saveChapter, scrollPos);
                editor.commit();
                Log.i("ScrollPos Save: " + lastChapterNumber, "" + scrollPos);
            }
        }, 100);
    }
    private void loadScrollPosition() {
        SharedPreferences sharedPREFS = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
        // A missing entry reads as 0, so a chapter never saved opens at the top.
        final int scrollPos = sharedPREFS.getInt("LastLocation-" + book.bookUid + "-" + lastChapterNumber, 0);
        final int saveChapter = lastChapterNumber;
        // The scroll is applied 100 ms after the style change that leads here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.scrollTo(0, scrollPos);
                Log.i("ScrollPos Get: " + saveChapter, "" + scrollPos);
            }
        }, 100);
    }

    /**
     * Font size
     */
    private void increaseFontSize() {
        // Each press moves one pixel up to 32; a press at 32 stays at 32 but still saves and
        // reapplies.
        fontSize += 1;
        if (fontSize > 32) {
            fontSize = 32;
        }
        SharedPreferences sharedPREFS = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPREFS.edit();
        editor.putInt("FontSize", fontSize);
        // The current offset is kept, so applyFontSize restores the reader's place.
        editor.putInt("LastLocation-" + book.bookUid + "-" + lastChapterNumber, webView.getScrollY());
        editor.commit();
        applyFontSize();
    }
    private void decreaseFontSize() {
        fontSize -= 1;
        // The floor is 12; the current offset is saved as in increaseFontSize.
        if (fontSize < 12) {
            fontSize = 12;
        }
        SharedPreferences sharedPREFS = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPREFS.edit();
        editor.putInt("FontSize", fontSize);
        editor.putInt("LastLocation-" + book.bookUid + "-" + lastChapterNumber, webView.getScrollY());
        editor.commit();
        applyFontSize();
    }
    private void applyFontSize() {
        SharedPreferences sharedPREFS = getSharedPreferences("FamousFiveSharedPref", MODE_PRIVATE);
        // The stored size wins: the field is overwritten with it, 16 when nothing is stored.
        fontSize = sharedPREFS.getInt("FontSize", 16);

        String fontColor = "#f3f3f3";
        if (!isOnNightMode) {
            fontColor = "#1e272e";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Replaces the body's whole inline style, which is why the night-mode text color is
            // written again here; bgColor is an attribute and survives.
            webView.evaluateJavascript("document.getElementsByTagName('body')[0].style = 'padding-top: 30px; padding-bottom: 50px; font-size: " + fontSize + "px; -webkit-text-fill-color: " + fontColor + "'",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String theValueReturned) {
                            // Restoring in the callback means the saved offset is applied after
                            // the new size is set.
                            loadScrollPosition();
                        }
                    });
        }
    }

    /**
     * Ads
     */
    private void loadBanner() {
        // Skips when the ads manager forbids ads, and after the first request.
        if (LRBApp.getInstance().adsManager.canShowAds == false) {
            return;
        }
        if (didLoadBannerOnce) {
            return;
        }
        didLoadBannerOnce = true;

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // An ad that loads while the footer is open stays hidden, matching showMenu;
                // otherwise it shows.
                if (footerView.getVisibility() == View.VISIBLE) {
                    adView.setVisibility(View.INVISIBLE);
                }
                else {
                    adView.setVisibility(View.VISIBLE);
                }
            }
        });
        adView.loadAd(adRequest);
    }

    public static Locale langCodeToLocale() {

        // Reads the app's language code from resources; matching ignores case, and any code not
        // listed falls back to English.
        String langCode = LRBApp.getInstance().getResources().getString(R.string.app_language_lrbcode);
        if (langCode.equalsIgnoreCase("en")) {
            return Locale.ENGLISH;
        }
        else if (langCode.equalsIgnoreCase("de")) {
            return Locale.GERMAN;
        }
        else if (langCode.equalsIgnoreCase("es")) {
            return Locale.forLanguageTag("ES");
        }
        else if (langCode.equalsIgnoreCase("fr")) {
            return Locale.FRENCH;
        }
        else if (langCode.equalsIgnoreCase("it")) {
            return Locale.ITALIAN;
        }
        else if (langCode.equalsIgnoreCase("pt")) {
            return Locale.forLanguageTag("PT");
        }
        else if (langCode.equalsIgnoreCase("ru")) {
            return Locale.forLanguageTag("RU");
        }
        else if (langCode.equalsIgnoreCase("ar")) {
            return Locale.forLanguageTag("ar");
        }
        else if (langCode.equalsIgnoreCase("ja")) {
            return Locale.JAPANESE;
        }
        else if (langCode.equalsIgnoreCase("ch")) {
            return Locale.CHINESE;
        }
        return Locale.ENGLISH;
    }

    public void initSpeaker() {
        // The engine starts asynchronously; language and rate are set only when onInit reports
        // SUCCESS, and otherwise the engine keeps its defaults.
        speaker = new TextToSpeech(LRBApp.getInstance(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = ReaderActivity.langCodeToLocale();
                    speaker.setLanguage(locale);
                    // 0.35 is about a third of the normal rate of 1.0.
                    speaker.setSpeechRate(0.35f);
                }
            }
        });
    }
}
