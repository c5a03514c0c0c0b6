/*
 * Draws a toggle switch straight onto a canvas from one boolean. Taps go through performClick,
 * which flips the boolean and calls the listener. setSwitchStatus sets the boolean silently. Every
 * change is followed by invalidate, so onDraw repaints the track colour and the thumb position
 * from the current state.
 */
package com.solvavia.tracker.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off toggle drawn in code: a rounded track, green when on and grey when off, with a white
 * thumb. A tap flips the state, redraws, then tells the listener. setSwitchStatus only changes
 * the state and never calls the listener, so listeners can put the old state back with it.
 */
public class SwitchButton extends View {

    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean isOn);
    }

    /**
     * protected so a subclass can set its own on colour in its constructor.
     */
    protected int mOnColor = 0xFF4CD964;
    private static final int OFF_COLOR = 0xFFCCCCCC;
    /**
     * false until set or tapped, so a new switch is drawn off.
     */
    private boolean mSwitchStatus;
    private OnSwitchChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so that taps and accessibility actions reach performClick.
        setClickable(true);
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
        mListener = listener;
    }

    public void setSwitchStatus(boolean isOn) {
        mSwitchStatus = isOn;
        invalidate();
    }

    public boolean getSwitchStatus() {
        return mSwitchStatus;
    }

    @Override
    public boolean performClick() {
        // The state is flipped before the listener runs, so the listener receives the new value.
        mSwitchStatus = !mSwitchStatus;
        invalidate();
        if (mListener != null) {
            mListener.onSwitchChanged(mSwitchStatus);
        }
        // The base call runs any OnClickListener and the accessibility event after the switch
        // listener.
        super.performClick();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gives 50 x 30 dp.
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps an exact size from the layout, caps the default at an AT_MOST limit,
        // and otherwise uses 50 x 30 dp.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Half the height as corner radius makes both ends semicircles.
        float radius = h / 2;
        mRect.set(0, 0, w, h);
        mPaint.setColor(mSwitchStatus ? mOnColor : OFF_COLOR);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        // E.g. h = 60 gives an inset of 4 and a thumb radius of 26, leaving a 4 px ring of track
        // colour around the thumb.
        float inset = h / 15;
        float thumbRadius = radius - inset;
        // The thumb's centre sits at the right end's centre when on and at the left end's when
        // off.
        float cx = mSwitchStatus ? w - radius : radius;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, thumbRadius, mPaint);
    }
}
