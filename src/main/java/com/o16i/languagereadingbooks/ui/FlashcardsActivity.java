/*
 * Builds a FlashcardAppsManager for this app's language and shows its apps in a list. Each row has
 * the app's name, a fixed top title and an icon looked up by drawable name. A tap sends the app's
 * address to whatever activity handles a view intent, then reports the app name to analytics. Rows
 * and taps both index the same manager list, so the positions line up.
 */
package com.o16i.languagereadingbooks.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.managers.FlashcardAppsManager;
import com.o16i.languagereadingbooks.models.SimultaneApp;

/**
 * Lists the flashcard apps for this app's language; a tap opens the app's store page.
 */
public class FlashcardsActivity extends AppCompatActivity {

    private FlashcardAppsManager flashcardAppsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcards);

        // The title is built from the language name resource; for example, a name of "Russian"
        // gives "Russian Flashcard Apps".
        setTitle(LRBApp.getInstance().getResources().getString(R.string.app_language_name) + " Flashcard Apps");

        flashcardAppsManager = new FlashcardAppsManager();

        ListView listView = findViewById(R.id.flashcardsListView);
        listView.setAdapter(new ArrayAdapter<SimultaneApp>(this, R.layout.list_view_menu_ad, flashcardAppsManager.apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused. A new row is inflated against the list without being
                // attached, so its XML layout params still apply.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_view_menu_ad, parent, false);
                }
                // The icon is found by resource name at runtime. A name with no matching drawable
                // gives id 0, which leaves the image empty.
                SimultaneApp app = getItem(position);
                ((TextView) convertView.findViewById(R.id.listViewMenuText)).setText(app.AppName);
                ((TextView) convertView.findViewById(R.id.listViewMenuTopText)).setText(R.string.flashcards_title);
                ((ImageView) convertView.findViewById(R.id.menuItemImageView)).setImageResource(getResources().getIdentifier(app.AppIcon, "drawable", getPackageName()));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SimultaneApp app = flashcardAppsManager.apps.get(position);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.AppUrl)));

                // This line runs only after startActivity returns, so an app name is reported only
                // when its start did not throw.
                LRBApp.getInstance().analyticsManager.trackFlashcardClicked(app.AppName);
            }
        });
    }
}
