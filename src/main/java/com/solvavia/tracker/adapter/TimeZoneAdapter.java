package com.solvavia.tracker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solvavia.tracker.R;

/**
 * Time zone rows labelled "GMT+5:30" and so on. The order and count must stay equal to
 * mTimeZoneTitlesArr in NewVehicleActivity and VehicleDetailsActivity, which read the chosen zone
 * by position.
 */
public class TimeZoneAdapter extends BaseAdapter implements SpinnerAdapter {

    private static final String[] ZONES = {"1", "2", "3", "3.5", "4", "4.5", "5", "5.5", "5.75", "6", "6.5", "7", "8", "9", "9.5", "10", "11", "11.5", "12",
            "0", "-12", "-11", "-10.5", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3.5", "-3", "-2", "-1"};

    private Context mContext;

    public TimeZoneAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return ZONES.length;
    }

    /**
     * For example "5.75" gives "GMT+5:45" and "-3.5" gives "GMT-3:30".
     */
    @Override
    public Object getItem(int position) {
        double offset = Double.parseDouble(ZONES[position]);
        double abs = Math.abs(offset);
        int hours = (int) abs;
        int minutes = (int) Math.round((abs - hours) * 60);
        String label = "GMT" + (offset < 0 ? "-" : "+") + hours;
        if (minutes != 0) {
            label += ":" + minutes;
        }
        return label;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.spinner_daropdown_item, null);
        }
        ((TextView) convertView.findViewById(R.id.main_title)).setText((String) getItem(position));
        convertView.findViewById(R.id.sub_title).setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
