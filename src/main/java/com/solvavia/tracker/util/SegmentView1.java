/*
 * Starts the two-segment tab on position 0 instead of 1.
 */
package com.solvavia.tracker.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same two-segment tab as SegmentView, placed on the base info page, so position 0 starts
 * selected.
 */
public class SegmentView1 extends SegmentView {

    public SegmentView1(Context context, AttributeSet attrs) {
        // Passes 0 to the protected constructor.
        super(context, attrs, 0);
    }
}
