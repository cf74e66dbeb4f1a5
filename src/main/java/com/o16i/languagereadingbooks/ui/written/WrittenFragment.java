/*
 * Shows the book list and opens a tapped book in ReaderActivity, passing the book's id as the
 * "BookId" extra. A tap looks up the Book at the same position in the app-wide booksManager list.
 * It then asks adsManager to show an ad if one is ready, and 100 ms after the ad callback stores
 * the book in bookToBeOpened and starts the reader. The toolbar star menu opens PromotionActivity
 * and records the click.
 */
package com.o16i.languagereadingbooks.ui.written;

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
import com.o16i.languagereadingbooks.adapters.WrittenFragmentAdapter;
import com.o16i.languagereadingbooks.managers.AdsManager;
import com.o16i.languagereadingbooks.models.Book;
import com.o16i.languagereadingbooks.ui.PromotionActivity;
import com.o16i.languagereadingbooks.ui.ReaderActivity;

public class WrittenFragment extends Fragment {

    /**
     * Set on the main thread once the ad callback fires, and read by startBookIntent, which does
     * nothing while it is null; nothing here clears it, so it keeps the last book opened.
     */
    Book bookToBeOpened;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_written, container, false);

        ListView booksListView = rootView.findViewById(R.id.booksListView);
        // openBook reads booksManager.books by the clicked position, so the adapter's rows must
        // follow that list's order.
        booksListView.setAdapter(new WrittenFragmentAdapter());
        booksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                openBook(position);
            }
        });
        // Set this fragment up for the callback handler for the associated toolbar menu.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Display the Options Menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.star_menu, optionsMenu);
        super.onCreateOptionsMenu(optionsMenu, inflater);
    }

    /**
     * Take care of possible menu items selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item is not checked, so any menu item opens PromotionActivity and returns
        // true as handled.
        Intent promotionActivityIntent = new Intent(getActivity(), PromotionActivity.class);
        startActivity(promotionActivityIntent);
        LRBApp.getInstance().analyticsManager.trackStarMenuClick();
        return true;
    }

    private void openBook(int position){
        // The book is captured as a final local before the ad starts, so the delayed callbacks
        // open the item that was tapped.
        final Book book = LRBApp.getInstance().booksManager.books.get(position);
        LRBApp.getInstance().adsManager.startAdIfReady(new AdsManager.AdsFinishedBlock() {
            @Override
            public void doAfterAdsJob() {
                // Posting to the main looper keeps the field update and the activity start on the
                // UI thread, whatever thread calls doAfterAdsJob.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bookToBeOpened = book;
                        startBookIntent();
                    }
                }, 100);
            }
        });

    }

    private void startBookIntent(){
        // Guards retries and any call made before a book has been chosen.
        if (bookToBeOpened==null){
            return;
        }
        // When detached there is no activity, so the application context is used, which needs a
        // new task. If the start still throws, the catch retries every 200 ms.
        if (!isAdded()){
            try {
                Intent intent = new Intent(LRBApp.getInstance(), ReaderActivity.class);
                intent.putExtra("BookId", bookToBeOpened.bookId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LRBApp.getInstance().startActivity(intent);
            } catch (Exception e){
                // Retry shortly, e.g. once the fragment is attached again
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBookIntent();
                    }
                }, 200);
            }
        } else {
            // While attached, the host activity starts the reader itself, so no new-task flag is
            // needed.
            Intent intent = new Intent(getActivity(), ReaderActivity.class);
            intent.putExtra("BookId", bookToBeOpened.bookId);
            startActivity(intent);
        }
    }

}
