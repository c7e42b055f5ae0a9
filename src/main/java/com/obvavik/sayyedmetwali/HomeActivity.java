/*
 * Builds the home list from two parallel resource arrays: titles shown in order, and class names
 * that a tap starts by row position. Both arrays must keep the same order and length.
 */
package com.obvavik.sayyedmetwali;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by their titles and opens the one tapped.
 */
public class HomeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each title is read through the typed array, so an entry may be a reference to a string
        // resource. recycle hands the array back once every title is copied.
        TypedArray titleIds = getResources().obtainTypedArray(R.array.home_screen_titles);
        String[] titles = new String[titleIds.length()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = titleIds.getString(i);
        }
        titleIds.recycle();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The tapped position indexes the class array directly, so a shorter class array throws
        // ArrayIndexOutOfBoundsException.
        String[] classes = getResources().getStringArray(R.array.home_screen_classes);
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
