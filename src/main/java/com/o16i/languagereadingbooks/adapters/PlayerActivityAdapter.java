/*
 * Adapts a chapter list to a ListView, showing each chapter's title in the SourceSansPro regular
 * font. The adapter keeps the list it is given by reference, so row positions are indexes into
 * that same list. Rows are inflated once and then recycled through convertView.
 */
package com.o16i.languagereadingbooks.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.o16i.languagereadingbooks.LRBApp;
import com.o16i.languagereadingbooks.R;
import com.o16i.languagereadingbooks.models.AudioBookChapter;

import java.util.ArrayList;

/**
 * Lists one audiobook's chapters by title, in the order PlayerActivity indexes them.
 */
public class PlayerActivityAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private ArrayList<AudioBookChapter> chapters;

    public PlayerActivityAdapter(ArrayList<AudioBookChapter> chapters) {
        super();
        this.chapters = chapters;
        // The constructor takes no Context, so the inflater is built from the application context
        // that getInstance exposes.
        layoutInflater = LayoutInflater.from(LRBApp.getInstance().getApplicationContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Only a row that is not being recycled is inflated. Because no parent is passed, the
            // layout params on the row's root in the XML are dropped.
            convertView = layoutInflater.inflate(R.layout.list_view_chapter, null);
        }

        TextView chapterTextView = convertView.findViewById(R.id.chapterTextView);
        chapterTextView.setText(chapters.get(position).title);

        Typeface typeFace = Typeface.createFromAsset(LRBApp.getInstance().getAssets(), "Fonts/SourceSansPro-Regular.ttf");
        chapterTextView.setTypeface(typeFace);

        return convertView;
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Object getItem(int i) {
        return chapters.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
}
