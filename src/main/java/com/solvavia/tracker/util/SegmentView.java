/*
 * Builds two equal-width text segments and draws the selected one filled, with white text. A tap
 * on the unselected segment runs select and then the listener, so the listener sees the new
 * selection already drawn. The starting position is a constructor argument, which lets a subclass
 * start on the other segment.
 */
package com.solvavia.tracker.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A two-segment tab: position 0 is the base info, position 1 the APN settings. This one sits on
 * the APN page, so position 1 starts selected. Tapping the other segment selects it and calls the
 * listener with its position; tapping the selected one does nothing.
 */
public class SegmentView extends LinearLayout {

    /**
     * Called only when the selection actually changes.
     */
    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View v, int position);
    }

    /**
     * Used both as the border colour and as the fill of the selected segment.
     */
    private static final int COLOR = 0xFF2196F3;
    private final TextView[] mSegments = new TextView[2];
    /**
     * 0 or 1; compared in the click handler to ignore taps on the current segment.
     */
    private int mSelected;
    private onSegmentViewClickListener mListener;

    public SegmentView(Context context, AttributeSet attrs) {
        // The XML constructor starts on position 1.
        this(context, attrs, 1);
    }

    /**
     * Only 0 and 1 index mSegments, so selected must be one of them.
     */
    protected SegmentView(Context context, AttributeSet attrs, int selected) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        String[] labels = {"Base info", "APN"};
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 2; i++) {
            // A final copy so that each click listener keeps its own segment's index.
            final int position = i;
            TextView segment = new TextView(context);
            segment.setText(labels[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == mSelected) {
                        return;
                    }
                    select(position);
                    if (mListener != null) {
                        mListener.onSegmentViewClick(v, position);
                    }
                }
            });
            mSegments[i] = segment;
            // Width 0 with weight 1 gives each segment half of the row.
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Draws the starting state without calling the listener.
        select(selected);
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds both backgrounds on every change; each segment gets a 1 dp border in COLOR, and
     * only the selected one is filled.
     */
    private void select(int position) {
        mSelected = position;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 2; i++) {
            GradientDrawable background = new GradientDrawable();
            background.setStroke((int) density, COLOR);
            background.setColor(i == position ? COLOR : Color.WHITE);
            mSegments[i].setBackground(background);
            mSegments[i].setTextColor(i == position ? Color.WHITE : COLOR);
        }
    }
}
