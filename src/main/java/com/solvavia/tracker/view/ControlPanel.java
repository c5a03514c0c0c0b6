/*
 * Builds a four-button control strip from the control_panel layout and forwards each button's
 * clicks to one registered listener. The constructor inflates the layout and puts a click handler
 * on each button container. The caller then takes the root from layout(), adds it to its own
 * hierarchy and registers a listener with setListener. Clicks that arrive while no listener is set
 * are dropped. The image setters swap the icon inside the matching container, so the caller can
 * show a state change without reaching into the views.
 */
package com.solvavia.tracker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvavia.tracker.R;

public class ControlPanel {

    /**
     * Each callback receives the clicked container, not its inner image, because the handlers are
     * attached to the LinearLayout containers.
     */
    public interface ControlPanelListener {
        void trackingUiClicked(View target);
        void lockUiClicked(View target);
        void mobilizeUiClicked(View target);
        void reviewUiClicked(View target);
    }

    private Context mContext;
    private LinearLayout mRootLayout;
    private LinearLayout mTrackingLayout;
    private LinearLayout mMobilizeLayout;
    private LinearLayout mLockLayout;
    private LinearLayout mReviewLayout;
    /**
     * This is read on every click, so it can be replaced or cleared at any time, and only one
     * listener is held.
     */
    private ControlPanelListener mListener;

    public ControlPanel(Context context) {
        mContext = context;
        init();
    }

    private void init(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent passed, the root stays detached and the layout attributes on its XML root
        // take no effect until a caller adds it to a parent.
        mRootLayout = (LinearLayout) inflater.inflate(R.layout.control_panel, null);
        mLockLayout = (LinearLayout) mRootLayout.findViewById(R.id.lock_button_control);
        mTrackingLayout = (LinearLayout) mRootLayout.findViewById(R.id.tracking_button_control);
        mReviewLayout = (LinearLayout) mRootLayout.findViewById(R.id.review_button_control);
        mMobilizeLayout = (LinearLayout) mRootLayout.findViewById(R.id.mobilize_button_control);
        mLockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.lockUiClicked(view);
                }
            }
        });
        mTrackingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.trackingUiClicked(view);
                }
            }
        });
        mReviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.reviewUiClicked(view);
                }
            }
        });
        mMobilizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null){
                    mListener.mobilizeUiClicked(view);
                }
            }
        });
    }

    public LinearLayout layout() {
        return mRootLayout;
    }

    public void setListener(ControlPanelListener listener) {
        mListener = listener;
    }

    public void setTrackingImg(int drawable) {
        ImageView trackingImg = (ImageView) mTrackingLayout.findViewById(R.id.tracking_button_control_img);
        trackingImg.setImageResource(drawable);
    }

    public void setMobilizeImg(int drawable){
        ImageView mobilizeImg = (ImageView)mMobilizeLayout.findViewById(R.id.mobilize_button_control_img);
        mobilizeImg.setImageResource(drawable);
    }

    /**
     * This updates the icon inside the lock container, so arm and lock refer to the same button.
     */
    public void setArmImg(int drawable){
        ImageView armImg = (ImageView)mLockLayout.findViewById(R.id.lock_button_control_img);
        armImg.setImageResource(drawable);
    }
}
