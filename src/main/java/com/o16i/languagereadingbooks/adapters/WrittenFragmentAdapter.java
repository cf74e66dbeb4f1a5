/*
 * Supplies list rows for the written books in LRBApp's booksManager.books, reading the count and
 * items from that shared list on each call. getView reuses convertView when one is given, labels
 * the row with the book's id and name, applies a light font from assets, and loads a cover image
 * bundled in the app's assets under the book's uid. The observer hooks are empty and isEmpty
 * always answers false, whatever the list holds.
 */
package com.o16i.languagereadingbooks.adapters;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.models.Book;
import com.squareup.picasso.Picasso;

public class WrittenFragmentAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;

    public WrittenFragmentAdapter() {
        super();
        layoutInflater = LayoutInflater.from(LRBApp.getInstance().getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_view_book, null);
        }

        ImageView imageView = convertView.findViewById(R.id.listViewBookImageView);
        TextView bookNameTextView = convertView.findViewById(R.id.listViewBookName);
        Book book = (Book) getItem(position);
        // The label is the id, a spaced dash, then the name: book 3 named "Alice" shows "3 -
        // Alice".
        bookNameTextView.setText(book.bookId + " - " + book.bookName);

        Typeface typeFace = Typeface.createFromAsset(LRBApp.getInstance().getAssets(), "Fonts/SourceSansPro-Light.ttf");
        bookNameTextView.setTypeface(typeFace);
        try {
            Picasso.get().load("file:///android_asset/books/" + book.bookUid + ".png").into(imageView);
        } catch (Exception e) {
            Log.i("BooksFragment", e.getMessage());
        }

        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public int getCount() {
        return LRBApp.getInstance().booksManager.books.size();
    }

    @Override
    public Object getItem(int i) {
        return LRBApp.getInstance().booksManager.books.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int i) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

}
