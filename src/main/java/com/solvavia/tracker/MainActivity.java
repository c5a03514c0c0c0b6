/*
 * Sets up the four-tab main screen and the session behind it. onCreate applies the saved language
 * before the layout is inflated, stores this activity in Utils.mainActivity, links the tab buttons
 * and the ViewPager both ways, and then calls startSession, whose successful login leads to
 * signedIn. onActivityResult sends search results to the tab that asked by request code, and a
 * logout result restarts the session with the new token and refreshes the tabs and the badge.
 * onDestroy clears Utils.mainActivity only when it still points at this instance.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.readystatesoftware.viewbadger.BadgeView;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.POIGEODataAPI;
import com.solvavia.tracker.data.TrackerNotification;
import com.solvavia.tracker.data.UpdateScheduler;
import com.solvavia.tracker.util.Utils;

/**
 * Main screen. It hosts the home, review, report and setting tabs in a ViewPager (the tabs rely on
 * setUserVisibleHint), starts the session (the silent sign-in, then the websocket) and routes the
 * results of the screens the tabs open through this activity.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private TextView[] mTabButtons;
    private BadgeView mBadgeView;
    private MainTabHome mainTabHome = new MainTabHome();
    private MainTabReview mainTabReview = new MainTabReview();
    private MainTabReport mainTabReport = new MainTabReport();
    private MainTabSetting mainTabSetting = new MainTabSetting();
    /**
     * The fragments are created once with the activity and reused, so onActivityResult calls into
     * the same instances the pager shows. Their order gives the tab positions 0 to 3, which match
     * the order of mTabButtons.
     */
    private Fragment[] mTabs = {mainTabHome, mainTabReview, mainTabReport, mainTabSetting};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language chosen on the splash or language screen applies to this screen too.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("defaultLanguage", "");
        // The empty default means no language was saved, and the system locale is then kept.
        if (!language.isEmpty())
            Utils.changeAppLanguage(this, language);
        // Tabs are not restored: the pager builds them again.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        Utils.mainActivity = this;

        mTabButtons = new TextView[]{(TextView) findViewById(R.id.tab_home), (TextView) findViewById(R.id.tab_review),
                (TextView) findViewById(R.id.tab_report), (TextView) findViewById(R.id.tab_setting)};
        mViewPager = (ViewPager) findViewById(R.id.main_pager);
        // A limit of length minus one (3 here) keeps every other tab alive while one is shown, so
        // swiping never destroys and rebuilds a tab.
        mViewPager.setOffscreenPageLimit(mTabs.length - 1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mTabs[position];
            }

            @Override
            public int getCount() {
                return mTabs.length;
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        for (int i = 0; i < mTabButtons.length; i++) {
            // Copied into a final local so that each listener keeps its own index.
            final int position = i;
            mTabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
        }
        // Colours the home tab by hand, because the pager does not call onPageSelected for the
        // first page.
        selectTab(0);
        startSession();
    }

    /**
     * Signs in silently with the stored account (OpenAPI opens SignInActivity when there is none),
     * opens the websocket with the token and loads the POIs and geofences.
     */
    private void startSession() {
        OpenAPI.instance().login(this, new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode code, String response) {
                // Any other status is ignored here, so signedIn is not called.
                if (code == StatusCode.OK)
                    signedIn(response);
            }
        });
    }

    /**
     * Opens the websocket with the session's token and loads the POIs and geofences that the maps
     * read (OSMFragment.addPOIGEOMarker).
     */
    private void signedIn(String token) {
        UpdateScheduler.instance().schedule(token);
        POIGEODataAPI.getInstance().initData();
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabButtons.length; i++)
            mTabButtons[i].setTextColor(i == position ? getResources().getColor(R.color.colorPrimary) : Color.DKGRAY);
    }

    /**
     * Shows the count of unread notifications of the signed-in user over the setting tab.
     */
    public void toRefresh() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int count = 0;
        // Counts the rows with isRead 0 among the notifications stored for the saved user_id,
        // which falls back to 0 when none is saved. For example, rows read 0, 1 and 0 give a badge
        // of 2.
        for (TrackerNotification notification : new NotificationDataHelper(this).query(preferences.getInt("user_id", 0))) {
            if (notification.getIsRead() == 0)
                count++;
        }
        // The badge is created once, on the setting tab button, and after that it is only shown or
        // hidden.
        if (mBadgeView == null)
            mBadgeView = new BadgeView(this, mTabButtons[3]);
        if (count > 0) {
            mBadgeView.setText(String.valueOf(count));
            mBadgeView.show();
        } else {
            mBadgeView.hide();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked first. The request code then tells which tab started the
        // search, and an unknown request code is ignored.
        if (resultCode == Constants.SearchCode && data != null) {
            String imei = data.getStringExtra("imei");
            if (requestCode == Constants.SearchImeiFromHomeTab) {
                mainTabHome.setSelection(imei);
            } else if (requestCode == Constants.SearchImeiFromReviewTab) {
                mainTabReview.setSelection(imei);
            } else if (requestCode == Constants.SearchImeiFromReportTab) {
                mainTabReport.setSelection(imei);
            }
        } else if (requestCode == Constants.LogoutCode && resultCode == RESULT_OK && data != null) {
            // A fresh session, possibly of another account.
            signedIn(data.getStringExtra(Constants.ACCESS_TOKEN));
            // Goes back to the home tab, then each tab and the badge reload for the new account.
            mViewPager.setCurrentItem(0);
            mainTabHome.refresh();
            mainTabSetting.refresh(false);
            toRefresh();
            Utils.getTrackerNotification(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (Utils.mainActivity == this)
            Utils.mainActivity = null;
        super.onDestroy();
    }
}
