/*
 * Builds the spinner's zone labels once, in the constructor, by parsing each ZONES string as hours
 * and formatting it with label.
 */
package com.solvavia.tracker.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solvavia.tracker.R;

/**
 * Time zone rows labelled "GMT+5:30" and so on. The order and count must stay equal to
 * mTimeZoneTitlesArr in NewVehicleActivity and VehicleDetailsActivity, which read the chosen zone
 * by position.
 */
public class TimeZoneAdapter extends ArrayAdapter<String> {

    /**
     * Offsets in hours, in display order: the positive zones from 1 to 12, then 0, then the
     * negative zones from -12 to -1.
     */
    private static final String[] ZONES = {"1", "2", "3", "3.5", "4", "4.5", "5", "5.5", "5.75", "6", "6.5", "7", "8", "9", "9.5", "10", "11", "11.5", "12",
            "0", "-12", "-11", "-10.5", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3.5", "-3", "-2", "-1"};

    public TimeZoneAdapter(Context context) {
        super(context, R.layout.spinner_daropdown_item, R.id.main_title);
        for (String zone : ZONES)
            add(label(Double.parseDouble(zone)));
    }

    /**
     * For example 5.75 gives "GMT+5:45" and -3.5 gives "GMT-3:30".
     */
    private static String label(double offset) {
        double abs = Math.abs(offset);
        int hours = (int) abs;
        // The only fractions here are .5 and .75, so minutes is 0, 30 or 45. A minutes value of 0
        // leaves out the colon, so offset 0 gives "GMT+0".
        int minutes = (int) Math.round((abs - hours) * 60);
        return "GMT" + (offset < 0 ? "-" : "+") + hours + (minutes != 0 ? ":" + minutes : "");
    }
}
