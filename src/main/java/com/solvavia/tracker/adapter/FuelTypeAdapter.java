package com.solvavia.tracker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solvavia.tracker.R;

/**
 * Fuel source rows: position 0 is the virtual (calculated) fuel, position 1 the hardware sensor.
 */
public class FuelTypeAdapter extends BaseAdapter implements SpinnerAdapter {

    private static final String[] TYPES = {"Virtual fuel", "Fuel sensor"};

    private Context mContext;

    public FuelTypeAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return TYPES.length;
    }

    @Override
    public Object getItem(int position) {
        return TYPES[position];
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
        ((TextView) convertView.findViewById(R.id.main_title)).setText(TYPES[position]);
        convertView.findViewById(R.id.sub_title).setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
