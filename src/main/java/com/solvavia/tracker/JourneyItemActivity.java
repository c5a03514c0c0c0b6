/*
 * Shows one device's journey summaries, one list row per day, for a time range passed in the
 * launching intent, and opens a detail screen for the tapped day. onCreate builds the custom
 * action bar and the list, and onPostCreate shows a progress overlay and asks the inner adapter to
 * fetch the playback journey through OpenAPI. The response callback stores the first device
 * object's "days_datas" array in activity fields, and the adapter reads those fields for its
 * count, items and rows. A failed request triggers a login and a retry until the error budget runs
 * out, and onDestroy stops the adapter's Volley queue.
 */
package com.solvavia.tracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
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
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.util.DateUtil;
import com.solvavia.tracker.view.ProgressHUD;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyItemActivity extends AppCompatActivity  {

    private ActionBar actionBar;
    private ImageView leftImageButton;

    private ItemAdapter mAdapter;
    private ListView mListView;
    private ProgressHUD mProgressHUD;
    private String mCurrentImei;
    private long mStartTime;
    private long mEndTime;

    /**
     * Formats a day's "date" value for both the list row and the title passed to the detail
     * screen.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private final DateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private DateUtil dateUtil;
    /**
     * Failure budget shared by every request callback and never reset. Each non-OK response lowers
     * it first, so with 5 the first four failures log in and retry and the fifth shows the failure
     * toast.
     */
    private int requestErrorTimeLimit = 5;
    private JSONObject deviceJourneyData = null;
    /**
     * Stays null until the first successful response, and the adapter reports zero rows while it
     * is null.
     */
    private JSONArray daysDatas = null;
    private String sourceData;    // 所有行车数据

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is one element of "days_datas". Its "datas" array goes to the detail screen
            // as a JSON string, and its "date" becomes the formatted title.
            JSONObject obj = (JSONObject) mAdapter.getItem(position);
            JSONArray records = obj.optJSONArray("datas");

            String sdata = mDateFormat.format(new Date(obj.optLong("date")));

            Intent intent = new Intent(JourneyItemActivity.this, JourneyDetailActivity.class);
            intent.putExtra("records", records.toString());
            intent.putExtra("titleDate", sdata);
            intent.putExtra("imei", mCurrentImei);
            startActivity(intent);
        }

    };

   public View.OnClickListener myOnClickListener = new View.OnClickListener() {
       @Override
       public void onClick(View v) {

           // Only the back image in the custom action bar closes the screen.
           if(v.getId()==R.id.trip_reports_bar_left_id){
               JourneyItemActivity.this.finish();
           }
       }
   };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_report);
        actionBar = this.getSupportActionBar();
        // The custom bar view has to be installed before the back button is looked up and wired
        // just below, because the button lives inside it.
        View view = getLayoutInflater().inflate(R.layout.trip_reports,null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);
        leftImageButton = (ImageView) findViewById(R.id.trip_reports_bar_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);



        Intent intent = getIntent();

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new ItemAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mCurrentImei = intent.getStringExtra("imei");
        // If either extra is missing it falls back to the current time, so a range with no extras
        // starts and ends at launch time.
        mStartTime = intent.getLongExtra("start_date", new Date().getTime());
        mEndTime = intent.getLongExtra("end_date", new Date().getTime());
    }


    /**
     * Showing first dismisses any current overlay through the recursive call, so at most one HUD
     * is tracked. Hiding does nothing when none is showing.
     */
    private void showProgressHUD(boolean isShow) {
        if (isShow) {
            showProgressHUD(false);
            mProgressHUD = ProgressHUD.show(this, "", true, true);
        } else if (mProgressHUD != null && mProgressHUD.isShowing()) {
            mProgressHUD.dismiss();
            mProgressHUD = null;
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has created the adapter and read the imei and range that this
        // request needs.
        showProgressHUD(true);
        mAdapter.requestReports(mCurrentImei, mStartTime, mEndTime);
    }

    @Override
    protected void onDestroy() {
        // The adapter's request queue runs its own dispatcher threads until stopped.
        mAdapter.mRequestQueue.stop();
        super.onDestroy();
    }

    /**
     * Only the first device object of the response is used. An empty array throws here, and the
     * exception is printed with both fields left as they were. A missing or non-array "days_datas"
     * leaves daysDatas null, so the list shows nothing.
     */
    public void dealJourneyData(JSONArray journey) {
        try {

            deviceJourneyData = journey.getJSONObject(0);
            daysDatas = deviceJourneyData.optJSONArray("days_datas");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Non-static, so it reads the activity's daysDatas and calls its overlay helper directly. It
     * owns the Volley queue that onDestroy stops.
     */
    class ItemAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private RequestQueue mRequestQueue;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mRequestQueue = Volley.newRequestQueue(context);
        }

        /**
         * The final parameters are captured so the login callback can repeat the same request
         * unchanged.
         */
        public void requestReports(final String imei, final long startDate, final long endDate) {

            OpenAPI.instance().getPlayBackJourney(imei, startDate, endDate, new OpenAPI.Callback() {
                @Override
                public void callback(OpenAPI.Callback.StatusCode statusCode, String content) {
                    Log.i("openapi", content);
                    if (statusCode == OpenAPI.Callback.StatusCode.OK) {

                        // The overlay is hidden before parsing, so a parse failure does not leave
                        // it spinning.
                        showProgressHUD(false);
                        try {
                            JSONObject obj = new JSONObject(content);
                            JSONArray journey = obj.optJSONArray("journey-printdatas");
                            sourceData = journey.toString();
                            dealJourneyData(journey);
                            // Refreshes the list from the daysDatas just set by dealJourneyData.
                            mAdapter.notifyDataSetChanged();
                            // An "amount" of zero on the first device object means an empty range,
                            // which the user sees as the no-data toast over an empty list.
                            long mJourneyDataset = journey.optJSONObject(0).optLong("amount");
                            if(0 ==  mJourneyDataset){
                                showProgressHUD(false);
                                Toast.makeText(JourneyItemActivity.this, R.string.no_date, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {

                            // Malformed JSON is only printed. The list keeps whatever it showed
                            // before.
                            e.printStackTrace();
                        }
                    } else {
                        requestErrorTimeLimit--;
                        if (requestErrorTimeLimit <= 0) {
                            showProgressHUD(false);

                            Toast.makeText(JourneyItemActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();

                        } else {
                            // Log in again, then retry the request
                            OpenAPI.instance().login(JourneyItemActivity.this, new OpenAPI.Callback() {

                                @Override
                                public void callback(OpenAPI.Callback.StatusCode statusCode, String content) {
                                    if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                        // Recursing goes back through the same callback, so a
                                        // further failure spends the shared budget again.
                                        requestReports(imei, startDate, endDate);
                                    } else {
                                        // A failed login ends the attempt at once, whatever budget
                                        // is left.
                                        showProgressHUD(false);

                                        Toast.makeText(JourneyItemActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();

                                    }
                                }
                            });
                        }

                    }

                }

            });

        }

        @Override
        public int getCount() {
            // No rows until a response has filled daysDatas.
            if (daysDatas == null) {
                return 0;
            }

            return daysDatas.length();
        }

        @Override
        public Object getItem(int position) {
            if (daysDatas == null) {
                return null;
            }
            // optJSONObject gives null for an index whose element is not an object.
            return daysDatas.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item clicks rely on position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is filled only for newly inflated rows. A recycled row reuses the
            // holder stored in its tag.
            ViewHolder holder = new ViewHolder();
            View view = convertView;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.journey_item, null);
                holder.mTripDate = (TextView) view.findViewById(R.id.trip_date);
                holder.mMileage = (TextView) view.findViewById(R.id.tx_mileage);
                holder.mDriving = (TextView) view.findViewById(R.id.tx_driving);
                holder.mIdle = (TextView) view.findViewById(R.id.tx_idle);
                holder.mParking = (TextView) view.findViewById(R.id.tx_parking);
                holder.mMaxSpeed = (TextView) view.findViewById(R.id.tx_max_speed);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            dateUtil = new DateUtil();
            JSONObject journey = (JSONObject) getItem(position);
            /**
             * 判断英里还是千米
             */
            double mMaxSpeed = 0;
            double mMileCount = 0;
            boolean mMileORKm;
            String kmORMileCount = "0";
            String speedkmORMileCount = "0";
            // The "mMileORKm" preference picks the unit and defaults to false, which means
            // kilometres.
            mMileORKm = PreferenceManager.getDefaultSharedPreferences(JourneyItemActivity.this).getBoolean("mMileORKm", false);
            if (!mMileORKm) {
                // The raw distance is divided by 1000, so 12500 shows as "12.500" with the
                // three-decimal format below.
                mMileCount = (journey.optLong("distance", 0) / 1000.0);
                mMaxSpeed = (journey.optDouble("max_speed", 0));
                kmORMileCount = "km";
                speedkmORMileCount = "km/h";
            } else {

                // The mile branch divides the same kilometre value, and the max speed, by
                // Constants.mileDivKm.
                mMileCount = (((journey.optLong("distance", 0) / 1000.0) / Constants.mileDivKm));
                mMaxSpeed = (journey.optDouble("max_speed", 0)) / Constants.mileDivKm;
                kmORMileCount = "mile";
                speedkmORMileCount = "mile/h";
            }

            holder.mTripDate.setText(mDateFormat.format(new Date(journey.optLong("date"))));
            holder.mMileage.setText(getText(R.string.totalMileage) + String.format("%.3f", mMileCount) + kmORMileCount);
            holder.mDriving.setText(getText(R.string.drivingTime) + DateUtil.secToTime(journey.optLong("duration")));
            holder.mIdle.setText(getText(R.string.idleTime) + DateUtil.secToTime(journey.optLong("idling")));
            // Parking is shown as duration minus idling, so a duration of 3600 with idling of 600
            // passes 3000 to secToTime.
            holder.mParking.setText(getText(R.string.str_parking_time) + DateUtil.secToTime(journey.optLong("duration") - journey.optLong("idling")));
            holder.mMaxSpeed.setText(getText(R.string.str_max_speed) + String.format("%.3f", mMaxSpeed) + speedkmORMileCount);
            return view;
        }

        /**
         * Caches the six TextViews found once per inflated row, so recycled rows skip the view
         * lookups.
         */
        class ViewHolder {
            private TextView mTripDate;
            private TextView mMileage;
            private TextView mDriving;
            private TextView mIdle;
            private TextView mParking;
            private TextView mMaxSpeed;
        }
    }
}
