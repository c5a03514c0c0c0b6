/*
 * Shows one summary row per device that has stored notifications, taking devices from
 * DataCacheManager's IMEI list and notifications from NotificationDataHelper. Each row carries the
 * first notification the helper returns for that IMEI, namely its alert, date and name, and a
 * badge with the device's unread count. Tapping a row opens PushDetailListActivity for that IMEI.
 * Swiping reveals actions that mark all of the device's notifications read or delete them, while
 * the garbage button clears the data for the stored user ID after confirmation. The list is
 * rebuilt in onResume and through refreshList, and while the activity lives it is reachable as
 * Utils.notifyActivity.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.readystatesoftware.viewbadger.BadgeView;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.TrackerNotification;
import com.solvavia.tracker.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushListActivity extends AppCompatActivity {


    private ImageView rightGarbageBtn;

    private NotificationDataHelper notificationDataHelper;
    private ListView mListView;
    private ActionBar actionBar;
    private PushMsgAdapter pushMsgAdapter;
    private ImageView leftImageButton;

    /**
     * Summary of one device, filled by refresh from that device's notifications.
     */
    private class PushListDeviceItem {
        public String imei;
        public Date date;
        public int notificationId;
        public String alert;
        public Float speed;
        public Long alert_code;

        /**
         * Count of notifications with isRead 0; a badge is shown only while it is above zero.
         */
        public Long notReadCount = 0L;
        public String deviceName;
    }

    /**
     * Opens the detail list for the tapped device, passing only its IMEI.
     */
    private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {


        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PushListDeviceItem pushListDeviceItem = (PushListDeviceItem) pushMsgAdapter.getItem(position);
            try {
                Intent it = new Intent(PushListActivity.this, PushDetailListActivity.class);
                it.putExtra("imei", pushListDeviceItem.imei);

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
        setContentView(R.layout.activity_push_list);

        notificationDataHelper = new NotificationDataHelper(this);

        // Must come after the helper is created, because the adapter's constructor calls refresh,
        // which queries the helper.
        initListView();
        initActionBar();

        // Keeps this instance in a static field of Utils until it is destroyed.
        Utils.notifyActivity = this;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference only if it still points here, so a newer instance is not
        // unset.
        if (Utils.notifyActivity == this) Utils.notifyActivity = null;
    }

    private void initListView() {
        mListView = (ListView) findViewById(R.id.push_list_view);
        // The activity is passed in so that refresh can read the default preferences.
        pushMsgAdapter = new PushMsgAdapter(this);

        // 设置适配器
        mListView.setAdapter(pushMsgAdapter);

        // 设置单击事件
        mListView.setOnItemClickListener(mOnListItemClickListener);
    }

    /**
     * Replaces the action bar content with push_list_bar; the buttons are found only after
     * setCustomView has attached that layout.
     */
    private void initActionBar() {
        actionBar = getSupportActionBar();
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.push_list_bar, null);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mCustomView);
        // 返回按钮
        leftImageButton = (ImageView) findViewById(R.id.push_list_bar_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);


        rightGarbageBtn = (ImageView) findViewById(R.id.push_list_bar_garbage);
        rightGarbageBtn.setOnClickListener(myOnClickListener);
    }

    /**
     * Shared by both bar buttons and dispatched on view ID: back finishes, garbage opens the clear
     * dialog.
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
     * Removes the device's stored notifications and its row, then re-attaches and notifies the
     * adapter so the row disappears, and refreshes the settings tab.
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
        private Context context;
        /**
         * Created once and cleared at the start of each refresh, so the adapter always holds the
         * same list object.
         */
        private List<PushListDeviceItem> pushListDeviceItemList = new ArrayList<PushListDeviceItem>();

        public PushMsgAdapter(Context context) {
            super();
            this.context = context;
            refresh();
        }

        @Override
        public int getCount() {
            return pushListDeviceItemList.size();
        }

        public Object getItem(int position) {
            return pushListDeviceItemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Deletes by the device's IMEI rather than by a notification ID, then removes the summary
         * row; an out-of-range position throws before anything is deleted.
         */
        public void remove(int position) {
            notificationDataHelper.delete(pushListDeviceItemList.get(position).imei);
            pushListDeviceItemList.remove(position);
        }

        /**
         * Rebuilds the summaries from scratch, reading user ID and unit preference anew on each
         * call. For each cached IMEI it queries that device's notifications and builds a row only
         * when at least one exists. For example, three notifications with isRead values 1, 0 and 0
         * give notReadCount 2 and a badge of "2".
         */
        public void refresh() {
            pushListDeviceItemList.clear();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Integer user_id = prefs.getInt("user_id", 0);
            Boolean isMile = prefs.getBoolean("mMileORKm", false);
            for (String imei : DataCacheManager.instance().getImeis()) {
                PushListDeviceItem pushListDeviceItem = new PushListDeviceItem();
                pushListDeviceItem.imei = imei;
                List<TrackerNotification> notificationList = notificationDataHelper.query(user_id, imei);
                pushListDeviceItem.notReadCount = 0L;
                // A device with no notifications gets no row, so it does not appear in the list.
                if (notificationList.size() > 0) {
                    // The summary shows whichever notification the query returns first.
                    TrackerNotification tn = notificationList.get(0);
                    if (tn.getAlert_code() != 0) {
                        // A nonzero alert code becomes a localized description using speed and
                        // unit; code 0 keeps the stored alert text.
                        pushListDeviceItem.alert = Utils.getAlertsDesc(PushListActivity.this,
                                                                       tn.getAlert_code(),
                                                                       tn.getSpeed(),
                                                                       isMile);
                    } else {
                        pushListDeviceItem.alert = tn.getAlert();
                    }
                    pushListDeviceItem.date = tn.getDate();
                    pushListDeviceItem.deviceName = tn.getName();
                    pushListDeviceItem.notificationId = tn.getId();
                    pushListDeviceItem.speed = tn.getSpeed();
                    pushListDeviceItem.alert_code = tn.getAlert_code();
                    for (TrackerNotification n : notificationList) {
                        // Only isRead equal to 0 counts as unread.
                        if (n.getIsRead() == 0) {
                            pushListDeviceItem.notReadCount++;
                        }
                    }
                    pushListDeviceItemList.add(pushListDeviceItem);
                }
            }
        }

        class ViewHolder {
            TextView nameTextView;
            ImageView iconView;
            TextView alertTextView;
            ImageView directImageView;
            BadgeView badgeView;
            String imei;
            LinearLayout pushItem;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflates an empty summary row; fillValues binds a device to it.
            return View.inflate(PushListActivity.this, R.layout.push_list_item, null);
        }

        /**
         * Closes any open swipe menu after a row action.
         */
        private void colseMenu() {
            this.closeAllItems();
        }

        @Override
        public void fillValues(final int position, View convertView) {
            ImageView img  = (ImageView) convertView.findViewById(R.id.img_device_icon);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.text_view_vehicle_name1);
            TextView alertTextView = (TextView) convertView.findViewById(R.id.text_view_vehicle_alert);
            LinearLayout pushItem = (LinearLayout) convertView.findViewById(R.id.push_list_item);
            ImageView readImgView = (ImageView) convertView.findViewById(R.id.tv_swipe_read);
            ImageView  deleteImgView = (ImageView) convertView.findViewById(R.id.tv_swipe_delete);
            // One BadgeView is attached to the row layout, on its first bind, and kept as its tag.
            BadgeView badgeView = (BadgeView) pushItem.getTag();
            if (badgeView == null) {
                badgeView = new BadgeView(PushListActivity.this, pushItem);
                pushItem.setTag(badgeView);
            }

            PushListDeviceItem item = (PushListDeviceItem) getItem(position);
            // Loads the device icon for this IMEI into the row's image view.
            Utils.loadImageAsync(img,item.imei);

            Date date = item.date;
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            nameTextView.setText(item.deviceName);

            // When the summary has no date, this bind leaves the alert text unchanged.
            if (item.date != null) {
                alertTextView.setText(item.alert+"("+formatter.format(date)+")");
            }
            //set badgeView
            if (item.notReadCount > 0) {
                badgeView.setText(String.format("%d", item.notReadCount));
                badgeView.show();
            } else {
                badgeView.hide();
            }

            // Both listeners capture this bind's position and are set again on every bind, so a
            // recycled row acts on the device it currently shows.
            readImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //全部标记为已读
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
         * Marks every notification of the device read through setRead(imei) and zeroes the
         * in-memory count without querying again. Re-attaching and notifying then hides the badge,
         * and the settings tab is told to refresh.
         */
        public void setRead(int position) {
            PushListDeviceItem pushListDeviceItem = (PushListDeviceItem) pushMsgAdapter.getItem(position);
            notificationDataHelper.setRead(pushListDeviceItem.imei);
            pushListDeviceItem.notReadCount = 0L;

            mListView.setAdapter(pushMsgAdapter);
            pushMsgAdapter.notifyDataSetChanged();
            Utils.mySettingTab.toRefresh();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // ID of the swipe layout inside push_list_item.
            return R.id.swipePushContent;
        }
    }

    /**
     * Public so that code holding Utils.notifyActivity can rebuild and redraw the summaries.
     */
    public void refreshList() {
        pushMsgAdapter.refresh();
        mListView.setAdapter(pushMsgAdapter);
        pushMsgAdapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation; only the positive button changes data.
     */
    private void clearList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.delete_pushList_clear_data);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PushListActivity.this);
                // Read when the button is pressed rather than when the activity was created, so
                // the current stored user ID is used.
                Integer user_id = prefs.getInt("user_id", 0);
                // Without a positive user ID nothing is cleared and the list stays as it is.
                if (user_id <= 0) return;
                // Clears by user ID, so it is not limited to the IMEIs currently listed.
                notificationDataHelper.clearDataByUserId(user_id);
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
        // Rebuilds on every resume, so counts and summaries reflect reads and deletions made in
        // PushDetailListActivity.
        refreshList();
    }
}
