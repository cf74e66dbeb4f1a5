/*
 * Shows the list of audiobooks held by the app-wide audio books manager and opens the player for
 * the row the user taps. If the manager already holds books, the list is filled at once. Otherwise
 * a progress dialog covers a fetch whose success callback fills the list and whose failure
 * callback shows a retry dialog that starts the fetch again. A tap first goes through the ads
 * manager, then a main-thread post sets `bookToBeOpened` and starts the player screen with that
 * book as an extra. The star menu opens the promotion screen.
 */
package com.o16i.languagereadingbooks.ui.audio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.adapters.AudioFragmentAdapter;
import com.o16i.languagereadingbooks.managers.AdsManager;
import com.o16i.languagereadingbooks.managers.AudioBooksManager;
import com.o16i.languagereadingbooks.managers.LRBGlobals;
import com.o16i.languagereadingbooks.models.AudioBook;
import com.o16i.languagereadingbooks.ui.PlayerActivity;
import com.o16i.languagereadingbooks.ui.PromotionActivity;

public class AudioFragment extends Fragment {
    private ListView listView;
    private AudioFragmentAdapter adapter;
    /**
     * Written just before each `startBookIntent` call and read by it. Delayed retries therefore
     * send whichever book was stored last.
     */
    AudioBook bookToBeOpened;



    /**
     * `listView` must be bound before `getAudioBooks`, because with books already loaded
     * `startAdapter` runs synchronously and sets the adapter on it.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio, container, false);
        listView = root.findViewById(R.id.audioBooksListView);

        getAudioBooks();

        // Without this call the fragment's `onCreateOptionsMenu` is never invoked, so the star
        // menu would not appear.
        setHasOptionsMenu(true);

        return root;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.star_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    /**
     * Does not check which item was chosen: any selection opens the promotion screen, is counted
     * in analytics and is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent promotionActivity = new Intent(getActivity(), PromotionActivity.class);
        startActivity(promotionActivity);

        LRBApp.getInstance().analyticsManager.trackStarMenuClick();

        return true;
    }


    private void getAudioBooks(){
        // A non-empty cached list skips the fetch and the progress dialog entirely.
        if (LRBApp.getInstance().audioBooksManager.books.size() > 0){
            startAdapter();
            return;
        }

        // Both callbacks below dismiss this dialog before doing anything else, so it closes on
        // success and on failure.
        LRBApp.getInstance().showProgressDialog(this.getActivity(), LRBGlobals.getText(R.string.please_wait));
        LRBApp.getInstance().audioBooksManager.getBooks(new AudioBooksManager.GetBooksBlock() {
            @Override
            public void didReceiveBooks() {
                LRBApp.getInstance().progressDialog.dismiss();

                startAdapter();
            }

            @Override
            public void didFail() {
                LRBApp.getInstance().progressDialog.dismiss();
                // A retry from this dialog re-enters `getAudioBooks`, which shows a new progress
                // dialog for the next attempt.
                showNoInternetConnectionError();
            }

        });
    }


    private void openBook(final int position){
        // The tapped row position is used directly as an index into the manager's book list.
        final AudioBook book = LRBApp.getInstance().audioBooksManager.books.get(position);

        // Show ad if there will be video ads before starting
        LRBApp.getInstance().adsManager.startAdIfReady(new AdsManager.AdsFinishedBlock() {
            @Override
            public void doAfterAdsJob() {
                // The handler uses the main looper, so the player is started on the UI thread
                // whatever thread the ads callback arrives on. The book is stored only when the
                // 100 ms post runs.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        bookToBeOpened = book;
                        startBookIntent();
                    }
                }, 100);
            }
        });

    }


    private void startAdapter(){
        // A null list leaves the screen empty with no dialog. An empty list shows the retry dialog
        // instead.
        if (LRBApp.getInstance().audioBooksManager.books == null) return;

        if (LRBApp.getInstance().audioBooksManager.books.size() < 1){
            showNoInternetConnectionError();
            return;
        }

        // A fresh adapter and click listener are set on each call, so a successful retry replaces
        // whatever was shown before.
        adapter = new AudioFragmentAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                openBook(position);
            }
        });
    }

    private void startBookIntent(){
        // While attached, the fragment's own activity is the launch context.
        if (isAdded()) {
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra("audiobook", bookToBeOpened);
            startActivity(intent);
        }

        else{
            // Started from the application instance, which needs a new task. If that still
            // throws, the catch posts this method again after 200 ms.
            try {
                // Don't use getActivity() as it may be null sometimes
                Intent intent = new Intent(LRBApp.getInstance(), PlayerActivity.class);
                intent.putExtra("audiobook", bookToBeOpened);
                // Starting an activity from the application context rather than an activity
                // requires `FLAG_ACTIVITY_NEW_TASK`.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LRBApp.getInstance().startActivity(intent);
            }catch (Exception ex) {
                // wait to fragment be available then try again
                final Handler handler  = new Handler(Looper.getMainLooper());
                // There is no retry count: this repeats every 200 ms until the fragment is
                // attached again or the start succeeds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBookIntent();
                    }
                }, 200);
            }
        }

    }

    private void showNoInternetConnectionError(){
        // The builder uses the app's `currentActivity`, not this fragment's activity, so the
        // dialog is attached to whichever screen is current.
        AlertDialog.Builder builder = new AlertDialog.Builder(LRBApp.getInstance().currentActivity);

        // Set the alert dialog title
        builder.setTitle("Opps!");

        builder.setMessage("Failed to fetch audiobooks. You need to have internet connection for audiobooks" );

        builder.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getAudioBooks();
            }
        });


        builder.show();

    }
}
