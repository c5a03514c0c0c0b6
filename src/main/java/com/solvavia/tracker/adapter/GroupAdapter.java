/*
 * Wraps the given list of names in the platform's one-line row layout, with no custom drawing.
 */
package com.solvavia.tracker.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One plain text row per string; the list's owner handles the clicks.
 */
public class GroupAdapter extends ArrayAdapter<String> {

    public GroupAdapter(Context context, List<String> groups) {
        super(context, android.R.layout.simple_list_item_1, groups);
    }
}
