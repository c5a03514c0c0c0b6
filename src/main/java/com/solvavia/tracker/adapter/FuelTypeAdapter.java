/*
 * Feeds two fixed labels to a spinner, each drawn into the main_title text view of the shared
 * dropdown row layout.
 */
package com.solvavia.tracker.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solvavia.tracker.R;

/**
 * Fuel source rows: position 0 is the virtual (calculated) fuel, position 1 the hardware sensor.
 */
public class FuelTypeAdapter extends ArrayAdapter<String> {

    public FuelTypeAdapter(Context context) {
        super(context, R.layout.spinner_daropdown_item, R.id.main_title, new String[]{"Virtual fuel", "Fuel sensor"});
    }
}
