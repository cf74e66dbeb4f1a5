/*
 * Builds menu rows from the list held in the public items field, which is the caller's own list,
 * so changes to it show on the next query. getView picks the layout from the item's type:
 * FLASHCARDS and SIMULTANE items get the list_view_menu_ad row with title, subtitle and an image
 * found by drawable name, and every other type gets the plain list_view_menu row. Both paths
 * inflate a new view each time and never reuse convertView, so a recycled row of one layout is
 * never filled as the other.
 */
package com.o16i.languagereadingbooks.adapters;

import android.content.res.Resources;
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
import com.o16i.languagereadingbooks.models.LRBMenuItem;
import com.o16i.languagereadingbooks.models.MenuItemType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter{

    private LayoutInflater layoutInflater;
    public ArrayList<LRBMenuItem> items;

    /**
     * Keeps the passed list by reference.
     */
    public MenuAdapter(ArrayList<LRBMenuItem> items) {
        super();
        this.items = items;
        layoutInflater = LayoutInflater.from(LRBApp.getInstance().getApplicationContext());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LRBMenuItem item = (LRBMenuItem)getItem(position);

        if (item.menuItemType == MenuItemType.FLASHCARDS || item.menuItemType == MenuItemType.SIMULTANE) {
            return getAdView(position, convertView, parent);
        }

        return getRegularView(position, convertView, parent);
    }

    private View getAdView(int position, View convertView, ViewGroup parent) {

        convertView = layoutInflater.inflate(R.layout.list_view_menu_ad, null);

        ImageView imageView = convertView.findViewById(R.id.menuItemImageView);
        TextView menuTextView = convertView.findViewById(R.id.listViewMenuText);
        TextView topTextView = convertView.findViewById(R.id.listViewMenuTopText);

        LRBMenuItem menuItem = (LRBMenuItem) getItem(position);
        menuTextView.setText(menuItem.title);
        topTextView.setText(menuItem.subTitle);

        Resources resources = LRBApp.getInstance().getResources();
        // Turns imageName into a drawable id at runtime; getIdentifier gives 0 when the package
        // has no drawable of that name, and an exception from Picasso here is only logged, leaving
        // the image as the layout has it.
        final int resourceId = resources.getIdentifier(menuItem.imageName, "drawable", LRBApp.getInstance().getPackageName());

        try {
            Picasso.get().load(resourceId).into(imageView);
        } catch (Exception e) {
            Log.i("BooksFragment", e.getMessage());
        }

        // The font file is read from assets on every row built, in both layouts.
        Typeface typeFace = Typeface.createFromAsset(LRBApp.getInstance().getAssets(), "Fonts/SourceSansPro-Regular.ttf");
        menuTextView.setTypeface(typeFace);

        return convertView;
    }

    private View getRegularView(int position, View convertView, ViewGroup parent) {

        convertView = layoutInflater.inflate(R.layout.list_view_menu, null);
        TextView menuTextView = convertView.findViewById(R.id.menuTextView);
        LRBMenuItem item = (LRBMenuItem)getItem(position);
        menuTextView.setText(item.title);

        Typeface typeFace = Typeface.createFromAsset(LRBApp.getInstance().getAssets(), "Fonts/SourceSansPro-Regular.ttf");
        menuTextView.setTypeface(typeFace);
        return convertView;
    }

}
