/*
 * Shows the app's side menu and dispatches each tapped row, by its menu item type, to a handler.
 * Each handler opens a screen, chooser or link and records an analytics event. The list, its
 * adapter and the `items` field are shared state. The translate-language picker stores the chosen
 * language's ISO code in shared preferences, then after 300 ms rebuilds `items` from
 * `getMenuItems` and installs a new adapter. Because the click listener reads the `items` field at
 * tap time, taps made after that reload index the new list.
 */
package com.o16i.languagereadingbooks.ui.menu;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.adapters.MenuAdapter;
import com.o16i.languagereadingbooks.models.LRBMenuItem;
import com.o16i.languagereadingbooks.models.MenuItemType;
import com.o16i.languagereadingbooks.models.TranslateLanguage;
import com.o16i.languagereadingbooks.ui.FlashcardsActivity;

import java.util.ArrayList;

public class MenuFragment extends Fragment {
    /**
     * Filled once when the fragment is constructed and replaced only by the language picker's
     * reload.
     */
    public ArrayList<LRBMenuItem> items = LRBMenuItem.getMenuItems();
    public ListView listView;
    public MenuAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_menu, container, false);
        listView = root.findViewById(R.id.menuListView);
        // The adapter and the click handler share this same list instance, so a row position
        // indexes the matching item.
        adapter = new MenuAdapter(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LRBMenuItem item  = items.get(position);

                // A type matching none of these branches makes the tap do nothing.
                if (item.menuItemType == MenuItemType.FLASHCARDS)
                    startFlashcards();

                else if (item.menuItemType == MenuItemType.SHARE)
                    startShare();

                else if (item.menuItemType == MenuItemType.CONTACT)
                    startContact();

                else if (item.menuItemType == MenuItemType.REVIEW)
                    startReview();

                else if (item.menuItemType == MenuItemType.TRANSLATE_LANGUAGE)
                    startLanguagePicker();

                else if (item.menuItemType == MenuItemType.SIMULTANE)
                    startSimultaneApp();

            }
        });

        return root;
    }


    private void startFlashcards() {
        // Launched with the app's `currentActivity` as context rather than `getContext()`.
        Intent openFlashcardsIntent = new Intent(LRBApp.getInstance().currentActivity, FlashcardsActivity.class);
        startActivity(openFlashcardsIntent);

        LRBApp.getInstance().analyticsManager.trackFlashcardsOpened();
    }
    private void startShare() {
        String appLanguageName = LRBApp.getInstance().getResources().getString(R.string.app_language_name);

        // The store link is built from the running package name, so it always points at the
        // installed app's own listing.
        String appPlayStoreUrl = "http://play.google.com/store/apps/details?id=" + getContext().getPackageName();

        String appName = LRBApp.getInstance().getResources().getString(R.string.app_title);

        String shareMessage = "Improve your " + appLanguageName + " language skills with this app " + appName + " " + appPlayStoreUrl;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
        i.putExtra(Intent.EXTRA_TEXT, shareMessage);
        // A chooser is wrapped around the send intent, so the user picks the sharing app on every
        // share.
        startActivity(Intent.createChooser(i, "Share via"));

        LRBApp.getInstance().analyticsManager.trackShareClick();

    }
    private void startContact() {
        try {
            Context context = getContext();
            // `setType` clears the `mailto:` data set here, so matching apps are found by the
            // `message/rfc822` type alone.
            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

            intent.setType("message/rfc822");

            //Recipient of the Mail
            String emailRecipient = "support@mail.example";
            if (!TextUtils.isEmpty(emailRecipient))
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipient});

            String emailTitle = "Android - " + LRBApp.getInstance().getResources().getString(R.string.app_title);
            intent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);

            String emailMessage = "";
            intent.putExtra(Intent.EXTRA_TEXT, emailMessage);

            // Any exception from here, such as a null context after detaching, is swallowed, so
            // the analytics call below still runs.
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        }catch (Exception ex) {}

        LRBApp.getInstance().analyticsManager.trackContactClick();
    }
    private void startReview() {
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // `NO_HISTORY` keeps the store page off the back stack. `NEW_DOCUMENT` with
        // `MULTIPLE_TASK` opens it as a separate task.
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
        }

        LRBApp.getInstance().analyticsManager.trackWriteReviewClick();
    }
    private void startLanguagePicker() {
        final NumberPicker numberPicker = new NumberPicker(LRBApp.getInstance().currentActivity);
        // The range 0 to size − 1 makes every picker value a valid index into `languages`.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(LRBApp.getInstance().translateLanguagesManager.languages.size() - 1);

        // Shows each index as its language name instead of the number. For example, value 0
        // displays the first language's `languageName`.
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int position) {
                return LRBApp.getInstance().translateLanguagesManager.languages.get(position).languageName;
            }
        });

        // Container view that gives the NumberPicker a proper size
        RelativeLayout container = new RelativeLayout(getActivity());
        // These sizes are in pixels. The picker is 300 px wide and centred horizontally in its
        // container.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(50, 50);
        RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(300, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.setLayoutParams(containerParams);
        container.addView(numberPicker, numPickerParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(LRBApp.getInstance().currentActivity);
        builder.setTitle("Select the translate language");
        builder.setView(container);

        // Not cancelable, so the dialog closes only through Ok or Cancel and never by tapping
        // outside it.
        builder.setCancelable(false)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.e("LANG", "New Quantity Value : " + numberPicker.getValue());

                    // Get the selected value
                    TranslateLanguage selectedLanguage = LRBApp.getInstance().translateLanguagesManager.languages.get(numberPicker.getValue());

                    SharedPreferences.Editor editor = LRBApp.getInstance().currentActivity.getSharedPreferences("FamousFiveSharedPref", Context.MODE_PRIVATE).edit();
                    editor.putString("TranslateLanguage", selectedLanguage.isoCode);
                    // `commit` writes synchronously, so the ISO code is stored before the reload
                    // below is scheduled.
                    editor.commit();

                    // Reload menu item list
                    final Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The `items` field is reassigned rather than changed in place. The
                            // click listener reads the field, so later taps index this new list.
                            items = LRBMenuItem.getMenuItems();
                            adapter = new MenuAdapter(items);
                            listView.setAdapter(adapter);
                        }
                    }, 300);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });


        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void startSimultaneApp() {
        // Opens the `AppUrl` of the manager's `availableApp` with `ACTION_VIEW`. The same object's
        // `AppName` is sent to analytics.
        Uri uri = Uri.parse(LRBApp.getInstance().simultaneAppsManager.availableApp.AppUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));

        LRBApp.getInstance().analyticsManager.trackSimultaneAppClicked(LRBApp.getInstance().simultaneAppsManager.availableApp.AppName);
    }
}
