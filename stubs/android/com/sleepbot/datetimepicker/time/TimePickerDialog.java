// Small replacement for the datetimepicker library's TimePickerDialog (com.sleepbot.datetimepicker),
// whose served build sits on android.support.v4's DialogFragment and so can't be shown with the
// app's androidx FragmentManager. This one is an androidx DialogFragment that hands the work to
// the platform's android.app.TimePickerDialog. Only the members the app calls.
package com.sleepbot.datetimepicker.time;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

/**
 * The time is confirmed with the platform dialog's OK button. The listener gets null for the
 * RadialPickerLayout.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener mListener;
    private int mHourOfDay;
    private int mMinute;
    private boolean mIs24HourMode;

    public TimePickerDialog() {
    }

    /**
     * The vibrate argument is dropped, as setVibrate's is.
     */
    public void initialize(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode, boolean vibrate) {
        mListener = listener;
        mHourOfDay = hourOfDay;
        mMinute = minute;
        mIs24HourMode = is24HourMode;
    }

    /**
     * The platform picker does not vibrate, so this has no effect.
     */
    public void setVibrate(boolean vibrate) {
    }

    /**
     * The platform dialog always waits for OK, which is what false asks for.
     */
    public void setCloseOnSingleTapMinute(boolean closeOnSingleTapMinute) {
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(),
                new android.app.TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if (mListener != null) {
                            mListener.onTimeSet(null, hourOfDay, minute);
                        }
                    }
                }, mHourOfDay, mMinute, mIs24HourMode);
    }
}
