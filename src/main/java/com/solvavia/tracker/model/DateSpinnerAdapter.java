package com.solvavia.tracker.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.solvavia.tracker.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Quick date ranges for the review and report tabs. Each range starts at 00:00 of its first day.
 * A range that reaches today ends now; a past range ends at 23:59:59 of its last day, so the
 * report's "+86399 s" on the end's date stays on that day. Position 0, today, is the default.
 */
public class DateSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private static final String[] TITLES = {"Today", "Yesterday", "Last 3 days", "This week", "Last 7 days", "Last week", "This month"};

    private Context mContext;

    public DateSpinnerAdapter(Context context) {
        this.mContext = context;
    }

    public static Date getStartDate(int position) {
        Calendar cal = startOfToday();
        switch (position) {
            case 1:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 2:
                cal.add(Calendar.DAY_OF_MONTH, -2);
                break;
            case 3:
                // Back to the locale's first day of the week.
                cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7));
                break;
            case 4:
                cal.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case 5:
                cal.setTime(getStartDate(3));
                cal.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case 6:
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        return cal.getTime();
    }

    public static Date getEndDate(int position) {
        if (position == 1 || position == 5) {
            // One second before the start of today or of this week.
            Date end = position == 1 ? startOfToday().getTime() : getStartDate(3);
            return new Date(end.getTime() - 1000);
        }
        return new Date();
    }

    private static Calendar startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Object getItem(int position) {
        return TITLES[position];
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
        ((TextView) convertView.findViewById(R.id.main_title)).setText(TITLES[position]);
        convertView.findViewById(R.id.sub_title).setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
