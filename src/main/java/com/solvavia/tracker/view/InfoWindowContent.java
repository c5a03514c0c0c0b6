/*
 * Inflates the info_window layout once and keeps references to its text fields, so a caller can
 * fill in a title, alerts, speed, mileage, time and address and then show the root returned by
 * layout(). Each setter writes straight into its cached TextView, with no formatting or checking
 * here.
 */
package com.solvavia.tracker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvavia.tracker.R;

public class InfoWindowContent {
    private Context mContext;
    private LinearLayout mRootLayout;
    private TextView mTitleTextView;
    private TextView mAlertsTextView;
    private TextView mSpeedTextView;
    private TextView mMileageTextView;
    private TextView mTimeTextView;
    private TextView mAddressTextView;

    public InfoWindowContent(Context context) {
        mContext = context;
        init();
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is passed, so the root stays detached until the caller attaches it.
        mRootLayout = (LinearLayout)inflater.inflate(R.layout.info_window, null);
        mTitleTextView = (TextView) mRootLayout.findViewById(R.id.title);
        mAlertsTextView = (TextView) mRootLayout.findViewById(R.id.alerts);
        mSpeedTextView = (TextView) mRootLayout.findViewById(R.id.speed);
        mMileageTextView = (TextView) mRootLayout.findViewById(R.id.mileage);
        mTimeTextView  = (TextView) mRootLayout.findViewById(R.id.time);
        mAddressTextView = (TextView) mRootLayout.findViewById(R.id.address);
    }

    public LinearLayout layout(){
        return mRootLayout;
    }

    public void setTitleText(String val){
        mTitleTextView.setText(val);
    }

    public void setAlertsText(String val){
        mAlertsTextView.setText(val);
    }

    public void setSpeedText(String val){
        mSpeedTextView.setText(val);
    }

    public void setMileageText(String val){
        mMileageTextView.setText(val);
    }

    public void setAddressText(String val){
        mAddressTextView.setText(val);
    }

    /**
     * This hands out the address view itself, so a caller can change it later without going
     * through setAddressText.
     */
    public TextView getAddressTextView(){
        return mAddressTextView;
    }

    public void setTimeText(String val){
        mTimeTextView.setText(val);
    }

    public void setTimeLabel(String val){
        // Unlike the other fields, the label is looked up by id on each call instead of being
        // cached in init().
        TextView label = (TextView) mRootLayout.findViewById(R.id.time_label);
        label.setText(val);
    }
}
