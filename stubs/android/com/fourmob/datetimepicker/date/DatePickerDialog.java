// Small replacement for the datetimepicker library's DatePickerDialog (com.fourmob.datetimepicker),
// whose served build sits on android.support.v4's DialogFragment and so can't be shown with the
// app's androidx FragmentManager. This one is an androidx DialogFragment that hands the work to
// the platform's android.app.DatePickerDialog. Only the members the app calls.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Months are zero-based, as in Calendar.MONTH, both in initialize and in onDateSet. The date is
 * confirmed with the platform dialog's OK button.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day);
    }

    private OnDateSetListener mListener;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mMinYear;
    private int mMaxYear;

    public DatePickerDialog() {
    }

    public void initialize(OnDateSetListener listener, int year, int month, int day, boolean vibrate) {
        mListener = listener;
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    /**
     * The platform picker does not vibrate, so this has no effect.
     */
    public void setVibrate(boolean vibrate) {
    }

    /**
     * Unlike the library, which throws IllegalArgumentException when maxYear is not above minYear,
     * this keeps any pair unchecked.
     */
    public void setYearRange(int minYear, int maxYear) {
        mMinYear = minYear;
        mMaxYear = maxYear;
    }

    /**
     * The platform dialog always waits for OK, so this has no effect.
     */
    public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        if (mListener != null) {
                            mListener.onDateSet(DatePickerDialog.this, year, month, dayOfMonth);
                        }
                    }
                }, mYear, mMonth, mDay);
        // Only a non-zero minYear from setYearRange limits the picker; otherwise the platform
        // picker's own range holds instead of the library's default range.
        if (mMinYear != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(mMaxYear, Calendar.DECEMBER, 31);
            dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            calendar.set(mMinYear, Calendar.JANUARY, 1);
            dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }
        return dialog;
    }
}
