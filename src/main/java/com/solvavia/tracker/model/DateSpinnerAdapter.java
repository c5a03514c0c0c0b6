/*
 * Supplies seven quick date-range labels for a spinner and turns a spinner position into the
 * range's start and end Date. Both are computed from the device clock and default time zone at the
 * moment of the call. Several ranges are built from the same starting point, today at 00:00; "last
 * week" is derived from "this week".
 */
package com.solvavia.tracker.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solvavia.tracker.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Quick date ranges for the review and report tabs. Each range starts at 00:00 of its first day.
 * A range that reaches today ends now; a past range ends at 23:59:59 of its last day, so the
 * report's "+86399 s" on the end's date stays on that day. Position 0, today, is the default.
 */
public class DateSpinnerAdapter extends ArrayAdapter<String> {

    public DateSpinnerAdapter(Context context) {
        // Each label's index is the position value that getStartDate and getEndDate switch on.
        super(context, R.layout.spinner_daropdown_item, R.id.main_title,
                new String[]{"Today", "Yesterday", "Last 3 days", "This week", "Last 7 days", "Last week", "This month"});
    }

    /**
     * Position 0, and any position without a case, gives today at 00:00.
     */
    public static Date getStartDate(int position) {
        Calendar cal = startOfToday();
        switch (position) {
            case 1:
                // Calendar.add crosses month boundaries, e.g. 1 March minus one day is the last
                // day of February.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 2:
                cal.add(Calendar.DAY_OF_MONTH, -2);
                break;
            // Goes back (dayOfWeek - firstDayOfWeek + 7) % 7 days. With Sunday first (1) and today
            // Wednesday (4) that is 3 days; with Monday first (2) and today Sunday (1) it is 6
            // days, back to Monday.
            case 3:
                // Back to the locale's first day of the week.
                cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7));
                break;
            case 4:
                // Minus 6, not 7, because today is the seventh day.
                cal.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case 5:
                // The start of this week minus 7 days. Together with getEndDate(5), one second
                // before this week, this covers exactly the seven days of last week.
                cal.setTime(getStartDate(3));
                cal.add(Calendar.DAY_OF_MONTH, -7);
                break;
            case 6:
                // The first day of the current month at 00:00.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        return cal.getTime();
    }

    public static Date getEndDate(int position) {
        // Only "Yesterday" and "Last week" end in the past; every other range ends at the moment
        // of the call.
        if (position == 1 || position == 5) {
            // One second before the start of today or of this week.
            Date end = position == 1 ? startOfToday().getTime() : getStartDate(3);
            return new Date(end.getTime() - 1000);
        }
        // A fresh Date is taken on each call, so a start and an end fetched at different moments
        // can differ by the time in between.
        return new Date();
    }

    /**
     * A new Calendar in the default time zone, with the time of day set to 00:00:00.000 and the
     * date left as today.
     */
    private static Calendar startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
