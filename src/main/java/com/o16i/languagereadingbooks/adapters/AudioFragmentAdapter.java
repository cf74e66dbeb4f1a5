/*
 * Supplies list rows for audio books straight from LRBApp's audioBooksManager.books, so the count
 * and each item are read from that shared list on every call, not from a copy. getView reuses
 * convertView when one is given, otherwise inflates list_view_book, then sets the title, a light
 * font from assets and a Picasso load of the cover URL. The observer hooks are empty, so this
 * adapter keeps no observers and the list sees changes only when it asks again.
 */
package com.o16i.languagereadingbooks.adapters;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.models.AudioBook;
import com.squareup.picasso.Picasso;

public class AudioFragmentAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;

    public AudioFragmentAdapter() {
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
        AudioBook book = (AudioBook) getItem(position);
        bookNameTextView.setText(book.title);

        // The typeface is built from the asset file again on every getView call.
        Typeface typeFace = Typeface.createFromAsset(LRBApp.getInstance().getAssets(), "Fonts/SourceSansPro-Light.ttf");
        bookNameTextView.setTypeface(typeFace);

        // Picasso loads coverHref asynchronously into the reused ImageView.
        Picasso.get().load(book.coverHref).into(imageView);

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
        return LRBApp.getInstance().audioBooksManager.books.size();
    }

    @Override
    public Object getItem(int i) {
        return LRBApp.getInstance().audioBooksManager.books.get(i);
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
        // Reports non-empty even when the book list has no entries.
        return false;
    }

}
