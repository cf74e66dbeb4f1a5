/*
 * Runs the app headlessly. It starts a local books service on a free port, points the app at it,
 * launches MainActivity and visits each tab in turn. For every tab it prints the action bar title
 * and all visible non-empty text in view-tree order, draws the window into a PNG under target/,
 * and prints any alert dialog still showing, such as an audiobooks fetch error. The service is
 * stopped at the end.
 */
package com.o16i.languagereadingbooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.o16i.languagereadingbooks.managers.LRBGlobals;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.IOException;

import booksservice.BooksServiceServer;

/**
 * The app's start on this machine (see README): runs MainActivity in Robolectric, opens each tab,
 * prints what it shows and saves a picture of it under target/. The audiobooks come from the
 * books service stand-in, started here on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        // Port 0 lets the system choose a free port. The app's URL is set before MainActivity
        // starts, so the audio tab's first fetch goes to this server.
        HttpServer booksService = BooksServiceServer.start(0);
        LRBGlobals.booksServiceUrl = "http://127.0.0.1:" + booksService.getAddress().getPort() + "/";
        MainActivity activity = AppTestSupport.startMainActivity().get();
        BottomNavigationView navigation = activity.findViewById(R.id.mainNavigation);
        int[] tabs = {R.id.navigationWritten, R.id.navigationAudio, R.id.navigationMenu};
        for (int tab : tabs) {
            navigation.setSelectedItemId(tab);
            // Two seconds of looper time let the tab's fragment commit and let any fetch or image
            // load finish before the snapshot.
            AppTestSupport.idle(2000);
            String name = activity.getResources().getResourceEntryName(tab);
            System.out.println("== " + name + " (" + activity.getSupportActionBar().getTitle() + ")");
            print(activity.getWindow().getDecorView());
            View root = activity.getWindow().getDecorView();
            // NATIVE graphics mode makes this draw produce real pixels. The decor view's size
            // comes from the layout pass that setup already ran.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist or the stream cannot open.
            // try-with-resources closes the file even if compressing fails.
            try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: target/" + name + ".png");
            // getLatestAlertDialog returns the most recent dialog of the whole run, so a dialog is
            // reported only while it is still showing.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
            }
        }
        booksService.stop(0);
    }

    /**
     * Walks the tree depth-first. A view that is not VISIBLE is skipped together with its whole
     * subtree, since its children cannot show either.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
