/*
 * Stacks a header, made of a spinner, a hint and a last-refresh time, above one content child, and
 * shows or hides it by changing its height. onInterceptTouchEvent and onTouchEvent share mDownY
 * and mDragging. A pull-down starts only when checkPull accepts it, after which the header height
 * follows the finger. Release past mThreshold calls startRefresh, which sets mRefreshing and calls
 * the listener; stopRefresh collapses the header. While mRefreshing is set, no new pull starts.
 */
package com.solvavia.tracker.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvavia.tracker.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A pull-to-refresh container for the one child given in XML. Pulling down while the child is at
 * its top opens a header; releasing it past the threshold starts a refresh, which calls
 * onRefresh and keeps the header open until stopRefresh. Pulling up to load more is not offered:
 * every caller turns it off.
 */
public class XRefreshView extends LinearLayout {

    /**
     * The methods are empty so callers override only the callbacks they need.
     */
    public static class SimpleXRefreshListener {
        public void onRefresh() {
        }

        public void onLoadMore() {
        }
    }

    /**
     * Always child 0, because it is added in the constructor before inflation adds the XML child.
     */
    private final LinearLayout mHeader;
    private final ProgressBar mProgress;
    private final TextView mHintText;
    private final TextView mTimeText;
    /**
     * The platform's minimum finger travel before a move counts as a drag.
     */
    private final int mTouchSlop;
    /**
     * 60 dp in pixels. It is the release distance, the header height while refreshing and, divided
     * by six, the 10 dp hint padding.
     */
    private final int mThreshold;
    private boolean mPullRefreshEnable = true;
    /**
     * Set by startRefresh and cleared by stopRefresh. While it is set, checkPull refuses new pulls
     * and startRefresh does nothing.
     */
    private boolean mRefreshing;
    private boolean mDragging;
    /**
     * Y at ACTION_DOWN; every pull distance is measured from it.
     */
    private float mDownY;
    private long mLastRefreshTime;
    private SimpleXRefreshListener mListener;

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // E.g. density 2 gives 120 px.
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);

        // The header is added before the XML child, so the child is always the last one.
        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(GONE);
        mHintText = new TextView(context);
        mHintText.setPadding(mThreshold / 6, 0, mThreshold / 6, 0);
        mTimeText = new TextView(context);
        mHeader.addView(mProgress);
        mHeader.addView(mHintText);
        mHeader.addView(mTimeText);
        // A height of 0 keeps the header hidden until a pull or a refresh gives it height.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
    }

    public void setHeadTimeVisibilityStatus(int visibility) {
        mTimeText.setVisibility(visibility);
    }

    public void restoreLastRefreshTime(long lastRefreshTime) {
        mLastRefreshTime = lastRefreshTime;
        // A time of zero or less clears the text; otherwise, e.g., "Last refresh 14:05" in 24-hour
        // form in the default time zone.
        mTimeText.setText(lastRefreshTime <= 0 ? ""
                : "Last refresh " + new SimpleDateFormat("HH:mm").format(new Date(lastRefreshTime)));
    }

    /**
     * true starts a refresh once the view is attached, so a listener set after this call still
     * gets onRefresh.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        // false does nothing: it neither cancels a posted refresh nor stops a running one.
        if (autoRefresh) {
            post(new Runnable() {
                @Override
                public void run() {
                    startRefresh();
                }
            });
        }
    }

    public void setXRefreshViewListener(SimpleXRefreshListener listener) {
        mListener = listener;
    }

    /**
     * The time label is updated only when a refresh was running, but the spinner is hidden and the
     * header collapsed in every case.
     */
    public void stopRefresh() {
        if (mRefreshing) {
            mRefreshing = false;
            restoreLastRefreshTime(System.currentTimeMillis());
        }
        mProgress.setVisibility(GONE);
        setHeaderHeight(0);
    }

    private void startRefresh() {
        // The guard keeps a pull during a posted auto-refresh, or a second post, from calling
        // onRefresh twice.
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        mProgress.setVisibility(VISIBLE);
        mHintText.setText(R.string.refreshing);
        // The header stays open at threshold height until stopRefresh.
        setHeaderHeight(mThreshold);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void setHeaderHeight(int height) {
        // The header's params are the LinearLayout.LayoutParams given in the constructor, so the
        // cast holds.
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        lp.height = height;
        mHeader.setLayoutParams(lp);
    }

    private View getContent() {
        // The last child is the XML content because the header was added first.
        return getChildAt(getChildCount() - 1);
    }

    /**
     * Returns true when a pull-down starts.
     */
    private boolean checkPull(float dy) {
        // With fewer than two children there is no content to check the scroll position of.
        if (mRefreshing || getChildCount() < 2) {
            return false;
        }
        // canScrollVertically(-1) is false when the content is already at its top, so a pull there
        // cannot mean scrolling the content.
        if (mPullRefreshEnable && dy > mTouchSlop && !getContent().canScrollVertically(-1)) {
            mDragging = true;
            mHintText.setText(R.string.pull_down_to_refresh);
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a pull starts, true takes the rest of the gesture from the child, and later
                // events go to onTouchEvent.
                return mDragging || checkPull(ev.getY() - mDownY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch.
                mDownY = ev.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The move handling here repeats the intercept check for gestures that no child
                // took.
                float dy = ev.getY() - mDownY;
                if (!mDragging && !checkPull(dy)) {
                    return true;
                }
                // The header grows at half the finger distance, e.g. a 240 px pull gives 120 px,
                // which at density 2 reaches the threshold.
                int height = (int) Math.max(0, dy / 2);
                setHeaderHeight(height);
                mHintText.setText(height >= mThreshold ? "Release to refresh" : "Pull down to refresh");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // A cancel never starts a refresh; only a finger lifted with the header at or
                    // past the threshold does.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && mHeader.getLayoutParams().height >= mThreshold) {
                        startRefresh();
                    } else {
                        // A short pull, or a cancelled one, collapses the header again.
                        setHeaderHeight(0);
                    }
                }
                // UP and CANCEL are consumed even when no pull was in progress.
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
