/*
 * Shows the stored notifications for one device, named by the "imei" extra of the launching
 * intent, as a list of swipeable rows. The inner adapter loads its rows with
 * NotificationDataHelper.query(user_id, imei), and refreshList, which onResume also calls, reloads
 * them and attaches the adapter to the ListView again. Tapping a row marks it read and opens
 * MessagesActivity with that notification's identifiers and the saved map and unit preferences.
 * Swiping a row reveals read and delete actions that write through the helper and then call
 * Utils.mySettingTab.toRefresh(). The garbage button in the custom action bar asks for
 * confirmation, then calls delete(imei) on the helper.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.TrackerNotification;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.MarqueeTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PushDetailListActivity extends AppCompatActivity {

    private ImageView rightGarbageBtn;

    private NotificationDataHelper notificationDataHelper;
    private ListView mListView;
    private ActionBar actionBar;
    private PushMsgAdapter pushMsgAdapter;
    private ImageView leftImageButton;

    /**
     * Read from the "user_id" preference, with 0 when it is unset; clearList deletes nothing while
     * this is 0 or less.
     */
    private Integer user_id;
    /**
     * Read from the "mMileORKm" preference, false when unset, and passed to Utils.getAlertsDesc so
     * that speeds in alert descriptions use the chosen unit.
     */
    private boolean isMile;

    /**
     * Set in onCreate from the intent extra, which is null when the extra is missing, and assigned
     * again in fillValues to the IMEI of each row it binds; refresh and clearList both read it.
     */
    private String imei;

    /**
     * Opens the message screen for the tapped notification, after persisting its read flag.
     */
    private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Without a network connection, as reported by Utils.checkNetworkStatus, the tap
            // neither marks the row read nor opens anything.
            if (!Utils.checkNetworkStatus(PushDetailListActivity.this, true)) {
                return;
            }
            String mapType, units;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PushDetailListActivity.this);
            TrackerNotification notification = (TrackerNotification) pushMsgAdapter.getItem(position);
            // Only the stored flag changes here, not the in-memory item, so the read icon updates
            // when onResume reloads the list after returning.
            notificationDataHelper.setRead(notification.getId());
            try {
                // "google" and "0" are the defaults passed on when the map and unit preferences
                // have never been saved.
                mapType = prefs.getString("current_map", "google");
                units = prefs.getString("current_unit", "0");
                Intent it = new Intent(PushDetailListActivity.this, MessagesActivity.class);
                it.putExtra("imei", notification.getImei());
                it.putExtra("pid", notification.getPid());
                it.putExtra("id", notification.getId());
                it.putExtra("map", mapType);
                it.putExtra("unit", units);

                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_detail_list);

        imei = getIntent().getStringExtra("imei");
        notificationDataHelper = new NotificationDataHelper(this);

        // Must come after the helper is created, because the adapter's constructor calls refresh,
        // which queries the helper.
        initListView();
        initActionBar();

        // Keeps this instance in a static field of Utils until it is destroyed; refreshList is
        // public for callers outside this class.
        Utils.pushDetailListActivity = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from the default preferences; 0 is used when no user ID has been stored.
        user_id = prefs.getInt("user_id", 0);

        isMile = prefs.getBoolean("mMileORKm", false);

    }

    /**
     * Creates the adapter, which loads its rows at once, and routes row taps to
     * mOnListItemClickListener.
     */
    private void initListView() {
        mListView = (ListView) findViewById(R.id.push_list_view);
        pushMsgAdapter = new PushMsgAdapter();

        // 设置适配器
        mListView.setAdapter(pushMsgAdapter);

        // 设置单击事件
        mListView.setOnItemClickListener(mOnListItemClickListener);
    }

    /**
     * Replaces the action bar content with the push_list_bar layout. The title and the two buttons
     * are looked up through the activity after setCustomView, because only then is the custom view
     * part of the window.
     */
    private void initActionBar() {
        actionBar = getSupportActionBar();
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.push_list_bar, null);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mCustomView);
        TextView abTitle = (TextView) findViewById(R.id.push_list_bar_title);
        abTitle.setText(R.string.notification_list);

        // 返回按钮
        leftImageButton = (ImageView) findViewById(R.id.push_list_bar_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);


        rightGarbageBtn = (ImageView) findViewById(R.id.push_list_bar_garbage);
        rightGarbageBtn.setOnClickListener(myOnClickListener);
    }

    /**
     * One listener serves both bar buttons, told apart by view ID: back closes the activity,
     * garbage opens the clear dialog.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.push_list_bar_left_id) {
                finish();// 返回按钮，关闭当前activity
            } else if (v.getId() == R.id.push_list_bar_garbage) {
                clearList();
            }
        }

    };

    /**
     * Deletes the stored notification and its list entry, then re-attaches the adapter and
     * notifies it so the ListView redraws without that row, and asks the settings tab to refresh.
     */
    private void removeNotificationItem(int position) {
        pushMsgAdapter.remove(position);
        mListView.setAdapter(pushMsgAdapter);
        pushMsgAdapter.notifyDataSetChanged();
        Utils.mySettingTab.toRefresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vehicle_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class PushMsgAdapter extends BaseSwipeAdapter {
        /**
         * Replaced as a whole by each refresh; row positions index straight into it.
         */
        private List<TrackerNotification> notificationList;

        public PushMsgAdapter() {
            super();
            refresh();
        }

        @Override
        public int getCount() {
            return notificationList.size();
        }

        public Object getItem(int position) {
            return notificationList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Deletes the stored row by notification ID first, then drops it from the list; a position
         * outside the list throws IndexOutOfBoundsException before anything is deleted.
         */
        public void remove(int position) {
            notificationDataHelper.delete(notificationList.get(position).getId());
            notificationList.remove(position);
        }

        /**
         * Only swaps in a fresh query result; callers must notify the adapter for the ListView to
         * redraw.
         */
        public void refresh() {
            notificationList = notificationDataHelper.query(user_id, imei);
        }

        @Override
        public View generateView(int position, ViewGroup parent) {

            // Inflates an empty row; fillValues binds a notification to it.
            return View.inflate(PushDetailListActivity.this, R.layout.push_list_detail_item, null);
        }

        /**
         * Closes any swipe menu left open, called after a row action runs.
         */
        private void colseMenu() {
            this.closeAllItems();
        }

        @Override
        public void fillValues(final int position, View convertView) {
            ImageView readStatus = (ImageView) convertView.findViewById(R.id.img_read_status);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.text_view_vehicle_name1);
            TextView alertTextView = (TextView) convertView.findViewById(R.id.text_view_vehicle_alert);
            MarqueeTextView addrTextView = (MarqueeTextView) convertView.findViewById(R.id.text_push_alert_addr);
            ImageView readImgView = (ImageView) convertView.findViewById(R.id.tv_swipe_read);
            ImageView  deleteImgView = (ImageView) convertView.findViewById(R.id.tv_swipe_delete);

            TrackerNotification tn = (TrackerNotification) getItem(position);

            imei = tn.getImei();
            //set device name
            Date date = tn.getDate();
            // Day-month-year with 24-hour time, shown in parentheses after the device name.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            nameTextView.setText(tn.getName() + "(" + formatter.format(date) + ")");
            //set alert desc
            String alert = "";

            // A nonzero alert code is turned into a localized description using the speed and unit
            // setting; code 0 falls back to the alert text stored with the notification.
            if (tn.getAlert_code() != 0) {
                alert = Utils.getAlertsDesc(PushDetailListActivity.this, tn.getAlert_code(), tn.getSpeed(), isMile);
            } else {
                alert = tn.getAlert();
            }

            alertTextView.setText(alert);

            String rowText;
            String addr = tn.getAddr();
            // With no stored address, the text comes from the reverse-geocoding cache keyed by the
            // coordinate's string form, or stays empty. On a cache miss the view is tagged with
            // the coordinate and handed to ReverseGeocoding.geocoding along with the
            // notification's pid, IMEI, alert code and time in milliseconds.
            if (addr == null || addr.equals("")) {
                ReverseGeocoding.Coord coord = new ReverseGeocoding.Coord(tn.getLat(), tn.getLng());
                String strAddr = ReverseGeocoding.cache().get(coord.toString());
                rowText = String.format("%s", (!TextUtils.isEmpty(strAddr) ? strAddr : ""));

                addrTextView.setMovementMethod(LinkMovementMethod.getInstance());
                addrTextView.setText(rowText);

                if (TextUtils.isEmpty(strAddr)) {
                    addrTextView.setTag(coord);
                    ReverseGeocoding.geocoding(addrTextView,
                            String.valueOf(coord.lat),
                            String.valueOf(coord.lng),
                            String.valueOf(tn.getPid()),
                            tn.getImei(),
                            tn.getAlert_code(),
                            tn.getDate().getTime());
                }
            } else {
                addrTextView.setText(addr);
            }

            // Only an isRead of 1 shows the read icon; any other value shows the unread one.
            if (tn.getIsRead() == 1) {
                readStatus.setImageResource(R.mipmap.ic_readed);
            } else {
                readStatus.setImageResource(R.mipmap.ic_unread);
            }

            // Both listeners capture this bind's position and are set again on every bind, so a
            // recycled row acts on the notification it currently shows.
            readImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setRead(position);
                    colseMenu();
                }
            });

            deleteImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeNotificationItem(position);
                    colseMenu();
                }
            });
        }

        /**
         * Persists the read flag by notification ID and sets it to 1 on the in-memory item.
         * Re-attaching and notifying the adapter then redraws the icon without a reload, and the
         * settings tab is told to refresh.
         */
        public void setRead(int position) {
            TrackerNotification notification = (TrackerNotification) pushMsgAdapter.getItem(position);
            notificationDataHelper.setRead(notification.getId());
            TrackerNotification t = ((TrackerNotification)getItem(position));
            t.setIsRead(1);

            mListView.setAdapter(pushMsgAdapter);
            pushMsgAdapter.notifyDataSetChanged();
            Utils.mySettingTab.toRefresh();
        }
        @Override
        public int getSwipeLayoutResourceId(int position) {
            // ID of the swipe layout inside push_list_detail_item that the swipe library opens and
            // closes.
            return R.id.swipePushDetailContent;
        }
    }

    /**
     * Public so that code holding Utils.pushDetailListActivity can reload the list from storage
     * and redraw it.
     */
    public void refreshList() {
        pushMsgAdapter.refresh();
        mListView.setAdapter(pushMsgAdapter);
        pushMsgAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation before clearing; only the positive button changes data.
     */
    private void clearList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.delete_pushList_clear_data);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No user ID is stored, so nothing is deleted and the list stays as it is.
                if (user_id <= 0) return;
                notificationDataHelper.delete(imei);
                // The settings tab is refreshed before the list reloads from the now-cleared
                // storage.
                Utils.mySettingTab.toRefresh();
                refreshList();
            }

        });
        // Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so rows that were read or deleted while the activity was hidden
        // show their current state.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so a newer instance that
        // registered itself is not unset.
        if (Utils.pushDetailListActivity == this) Utils.pushDetailListActivity = null;
    }
}
