/*
 * Lists alert counts per day for one device over a date range, and opens AlertsDetailActivity for
 * a chosen day. onCreate reads the IMEI and the range from the intent. onPostCreate shows a
 * progress HUD and starts ItemAdapter.requestReports, which splits the returned alarm points into
 * one item per calendar day, from the start's midnight up to the end. Each item holds the day's
 * midnight, that day's records and their count; a click passes the records, the formatted day and
 * the IMEI on. A failed request logs in again and retries, limited by requestErrorTimeLimit.
 */
package com.solvavia.tracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.view.ProgressHUD;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsItemActivity extends AppCompatActivity {

    private ProgressHUD mProgressHUD;
    private ListView mListView;
    private ItemAdapter mAdapter;
    private long mStartTime;
    private long mEndTime;
    private String mCurrentImei;
    private ImageView  leftImageButton;
    private ActionBar actionBar;
    /**
     * Formats a day's midnight for the list rows and for the detail screen's title.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Counts down on each failed request and is never reset, so the fifth failure gives up:
     * failures 1 to 4 leave 4, 3, 2 and 1 and retry after login, and the fifth leaves 0 and shows
     * the error.
     */
    int requestErrorTimeLimit = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_report);
        actionBar=getSupportActionBar();
        View statusView = getLayoutInflater().inflate(R.layout.alerts_reports_item_bar,null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(statusView);

        leftImageButton = (ImageView)findViewById(R.id.alerts_reports_item_bar_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);

        final Intent intent = getIntent();
        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new ItemAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mCurrentImei = intent.getStringExtra("imei");
        // A missing start or end date defaults to the current time.
        mStartTime = intent.getLongExtra("start_date", new Date().getTime());
        mEndTime = intent.getLongExtra("end_date", new Date().getTime());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first request goes out only after onCreate has set up the adapter, with the HUD
        // covering the wait.
        showProgressHUD(true);
        mAdapter.requestReports(mStartTime, mEndTime);
    }

    /**
     * Showing first dismisses any HUD already up, so mProgressHUD holds at most one.
     */
    private void showProgressHUD(boolean show) {
        if (show) {
            showProgressHUD(false);
            mProgressHUD = ProgressHUD.show(this, "", true, true);
        } else {
            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                mProgressHUD.dismiss();
                mProgressHUD = null;
            }
        }
    }

    class ItemAdapter extends BaseAdapter {

        private RequestQueue mRequestQueue;
        private List<JSONObject> mItems = new ArrayList<JSONObject>();
        private LayoutInflater mInflater;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // This queue is stopped in the activity's onDestroy.
            mRequestQueue = Volley.newRequestQueue(context);
        }

        /**
         * Fetches alert points for start to end and turns them into day items; after a transport
         * failure, it logs in and calls itself again with the same range.
         */
        public void requestReports(final long start, final long end) {
            OpenAPI.instance().getAlertReport(mCurrentImei,start,end, new OpenAPI.Callback() {
                @Override
                public void callback(OpenAPI.Callback.StatusCode code, String response){
                    if (code == OpenAPI.Callback.StatusCode.OK){
                        // The HUD closes on any OK reply, even when code is non-zero and no items
                        // are added.
                        showProgressHUD(false);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            int r = responseObject.optInt("code");
                            if (r == 0)
                            {
                                long prevDate = 0;
                                JSONArray alarmPointsObj = responseObject.optJSONArray("alarm-points");
                                // Only the first entry of "alarm-points" is read.
                                JSONArray dataJSONArray = alarmPointsObj.getJSONObject(0).optJSONArray("points");
                                // Group the alarm points into one entry per day
                                prevDate = getAMZero(start);
                                // Example: a start at 15:00 on one day and an end at 10:00 two
                                // days later give three items, because the third day's midnight is
                                // still before end.
                                while (prevDate < end) {
                                    final JSONObject item = new JSONObject();
                                    JSONArray jsonArray = new JSONArray();
                                    int mileage = 0;
                                    // The next day's midnight: a day across a clock change is 23
                                    // or 25 hours long.
                                    Calendar nextDay = Calendar.getInstance();
                                    nextDay.setTimeInMillis(prevDate);
                                    nextDay.add(Calendar.DATE, 1);
                                    // Every day scans all points; a point belongs to the day whose
                                    // half-open span from midnight to the next midnight holds its
                                    // time, so a point exactly at midnight goes to the new day.
                                    for (int i = 0; i < dataJSONArray.length(); i++) {
                                        final JSONObject record = dataJSONArray.getJSONObject(i);
                                        long recordTime = record.optLong("time");
                                        if (prevDate <= recordTime && recordTime < nextDay.getTimeInMillis()) {
                                            jsonArray.put(record);
                                            mileage++;
                                        }
                                    }
                                    // The per-day count is stored under "time", and getView shows
                                    // it as "N times".
                                    item.put("time", mileage);
                                    item.put("date", prevDate);
                                    item.put("records", jsonArray);
                                    // Items are appended after any already in mItems.
                                    mItems.add(item);
                                    prevDate = nextDay.getTimeInMillis();
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        requestErrorTimeLimit--;
                        if(requestErrorTimeLimit<=0){
                            showProgressHUD(false);
                            Toast.makeText(AlertsItemActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // After a successful login, the same range is requested again; if login
                        // fails, the HUD closes and the error is shown with no further retry.
                        OpenAPI.instance().login(AlertsItemActivity.this, new OpenAPI.Callback() {
                            @Override
                            public void callback(OpenAPI.Callback.StatusCode code, String response) {
                                if (code == OpenAPI.Callback.StatusCode.OK) {
                                    requestReports(start, end);
                                }else {
                                    showProgressHUD(false);
                                    Toast.makeText(AlertsItemActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                }
            });
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = new ViewHolder();
            // A new row view stores its ViewHolder in its tag, and a recycled view reuses the one
            // already stored.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.alerts_item, null);
                viewHolder.mAlertDate = (TextView) convertView.findViewById(R.id.text_alerts_date);
                viewHolder.mAlertItem = (TextView) convertView.findViewById(R.id.text_alert_items);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = mItems.get(i);
            // "date" is the day's local midnight in milliseconds, shown as dd/MM/yyyy.
            viewHolder.mAlertDate.setText(mDateFormat.format(new Date(item.optLong("date"))));
            viewHolder.mAlertItem.setText(item.optInt("time") + " times");
            return convertView;
        }

        class ViewHolder {
            private TextView mAlertDate;
            private TextView mAlertItem;
        }
    }

    /**
     * Returns midnight of the day that holds time, in the device's local time zone, by setting
     * hour, minute and second to zero. Example: 14:35:20 becomes 00:00:00 of the same day.
     */
    private long getAMZero(long time) {
        Date date = new Date(time);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        return date.getTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue that the adapter created in its constructor.
        mAdapter.mRequestQueue.stop();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The day item built in requestReports; its records go on as a JSON string under the
            // keys that AlertsDetailActivity reads.
            final JSONObject item = (JSONObject) mAdapter.getItem(i);
            final JSONArray records = item.optJSONArray("records");
            String date = mDateFormat.format(new Date(item.optLong("date")));
            Intent intent = new Intent(AlertsItemActivity.this,AlertsDetailActivity.class);
            intent.putExtra("records",records.toString());
            intent.putExtra("titleDate",date);
            intent.putExtra("imei",mCurrentImei);
            startActivity(intent);
        }
    };

    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.alerts_reports_item_bar_left_id){

                AlertsItemActivity.this.finish();

            }
        }
    };
}
