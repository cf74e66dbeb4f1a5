/*
 * Shows the promotion menu items in a list and reacts to taps on two of their types. A FLASHCARDS
 * item opens FlashcardsActivity, while a SIMULTANE item opens the app URL held by the simultane
 * apps manager through an ACTION_VIEW intent; each path then records an analytics event. Items of
 * any other type do nothing when tapped.
 */
package com.o16i.languagereadingbooks.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.adapters.MenuAdapter;
import com.o16i.languagereadingbooks.models.LRBMenuItem;
import com.o16i.languagereadingbooks.models.MenuItemType;

import java.util.ArrayList;

public class PromotionActivity extends AppCompatActivity {

    public ListView listView;
    /**
     * Built once when the activity is created; the adapter and the click handler read this same
     * list, so row positions map directly to items.
     */
    public ArrayList<LRBMenuItem> items = LRBMenuItem.getPromotionItems();
    public MenuAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        setTitle(R.string.useful_apps);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorRichBlack));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorRichBlack));

        listView = this.findViewById(R.id.promotionListView);

        this.adapter = new MenuAdapter(this.items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LRBMenuItem menuItem = items.get(position);

                if(menuItem.menuItemType == MenuItemType.FLASHCARDS) {
                    startFlashcards();
                } else if (menuItem.menuItemType == MenuItemType.SIMULTANE) {
                    startSimultaneApp();
                }
            }
        });
    }

    private void startFlashcards() {
        // The intent is built from the app's current activity, not from this one, but started from
        // this activity.
        Intent intent = new Intent(LRBApp.getInstance().currentActivity, FlashcardsActivity.class);
        startActivity(intent);

        LRBApp.getInstance().analyticsManager.trackFlashcardsOpened();
    }

    private void startSimultaneApp() {
        // Reads the URL, and later the name for analytics, from the manager's availableApp, which
        // must be set before a SIMULTANE item is tapped.
        Uri uri = Uri.parse(LRBApp.getInstance().simultaneAppsManager.availableApp.AppUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        startActivity(intent);

        LRBApp.getInstance().analyticsManager.trackSimultaneAppClicked(LRBApp.getInstance().simultaneAppsManager.availableApp.AppName);
    }

}
