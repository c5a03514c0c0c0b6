/*
 * Uses a different on colour for the same toggle.
 */
package com.solvavia.tracker.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same toggle as SwitchButton with a blue track when on.
 */
public class SwitchButton1 extends SwitchButton {

    public SwitchButton1(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after the base constructor; it still applies to the first draw because drawing
        // happens later.
        mOnColor = 0xFF2196F3;
    }
}
