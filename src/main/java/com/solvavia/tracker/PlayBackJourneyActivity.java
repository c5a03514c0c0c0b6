/*
 * Shows one device's journey report for a date range as an expandable list, with one group per day
 * and one child per trip, under a summary of total distance, driving time and idle time. The
 * report JSON comes either ready-made from the launching intent's "data" extra or from two chained
 * network calls. The first call gets the journey report. The second gets snapshots recorded after
 * the last trip, which become one extra trailing trip. The parsed day array is shared with the
 * adapter, and each tap writes the imei, group, child and serialized data back into the launching
 * intent. It then calls setResult with a request code and finishes.
 */
package com.solvavia.tracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.map.JourneyReportGeocoding;
import com.solvavia.tracker.util.DateUtil;
import com.solvavia.tracker.view.MarqueeTextView;
import com.solvavia.tracker.view.ProgressHUD;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBackJourneyActivity extends AppCompatActivity {

    /**
     * Result codes passed to setResult. FULL_REQUEST comes from the summary tap, DAY_REQUEST from
     * a day's eye icon and DETAIL_REQUEST from a trip row, so the caller can tell which scope was
     * chosen.
     */
    final public static int FULL_REQUEST = 1;
    final public static int DAY_REQUEST = 2;
    final public static int DETAIL_REQUEST = 3;

    private ActionBar actionBar;
    private ImageView leftBackBtn;
    private ImageView rightNewBtn;
    private ExpandableListView mListView;
    private String mCurrentImei;

    /**
     * Range bounds in milliseconds, read from the "start_date" and "end_date" extras. Each falls
     * back to the current time passed through DateUtil.ChangeDateTimeToGTM0.
     */
    private long mStartTime;
    private long mLastTime;
    private long mEndTime;

    /**
     * Both formats use the device's default time zone: the date for day headers, the time for trip
     * start and end.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private final DateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss");
    private ProgressHUD mProgressHUD;
    /**
     * Read once in onCreate from the "mMileORKm" preference, before any data is shown. Every
     * distance display unboxes it, so it must be set before then.
     */
    private Boolean IsMileUnit;
    private SharedPreferences preferences;
    /**
     * One listener is shared by every day row. The group index comes from the view tag that
     * getGroupView sets on each bind, and child -1 marks a whole-day selection.
     */
    private View.OnClickListener eyeImgClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int groupPosition = (int)v.getTag();
            Log.i("eye click", String.valueOf(groupPosition));
            Intent data = getIntent();
            responseType = DAY_REQUEST;
            groupIndex = groupPosition;
            data.putExtra("imei", mCurrentImei);
            data.putExtra("group", groupIndex);
            data.putExtra("child", -1);
            data.putExtra("data", sourceData);
            PlayBackJourneyActivity.this.setResult(responseType, data);
            PlayBackJourneyActivity.this.finish();

        }
    };
    private LinearLayout totalSpan;
    private String sourceData;
    /**
     * Number of failed report requests allowed before giving up. onPostCreate resets it to 5, and
     * each non-OK report response decrements it before a login-and-retry.
     */
    int requestErrorTimeLimit = 5;
    int responseType = -1;
    private int groupIndex = -1;
    private int childIndex = -1;
    /**
     * Cleared when the launcher already supplied report JSON, so onPostCreate parses that instead
     * of calling the network.
     */
    private boolean needRequestData = true;
    /**
     * The first element of the report array, and its "days_datas" array. The adapter reads
     * daysDatas directly, so a new value only shows after notifyDataSetChanged.
     */
    private JSONObject deviceJourneyData = null;
    private JSONArray daysDatas = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_back_journey);

        initActionBar();
        Intent intent = getIntent();
        String imei = intent.getStringExtra("imei");
        mCurrentImei = imei;
        mStartTime = (intent.getLongExtra("start_date",DateUtil.ChangeDateTimeToGTM0(new Date().getTime())));
        mEndTime   = (intent.getLongExtra("end_date",DateUtil.ChangeDateTimeToGTM0(new Date().getTime())));
        // A supplied "data" string is kept verbatim as sourceData, so any later result returns the
        // same JSON the caller passed in.
        if (intent.getStringExtra("data") != null){
            needRequestData = false;
            sourceData = intent.getStringExtra("data");
        }

        mLastTime = mStartTime;
        mListView = (ExpandableListView) findViewById(R.id.exandableListView);
        // The built-in arrow is removed because getGroupView draws its own from the group's
        // "isExpanded" flag.
        mListView.setGroupIndicator(null);
        // The adapter must exist before the collapse and expand listeners below call
        // mAdapter.getGroup.
        mAdapter = new ItemAdapter(this);
        mListView.setAdapter(mAdapter);
        // A trip tap returns DETAIL_REQUEST with both indices and the current sourceData, then
        // closes the screen.
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                Intent data = getIntent();
                data.putExtra("imei", mCurrentImei);
                data.putExtra("group", groupPosition);
                data.putExtra("child", childPosition);
                data.putExtra("data", sourceData);
                responseType = DETAIL_REQUEST;
                childIndex = childPosition;
                groupIndex = groupPosition;
                PlayBackJourneyActivity.this.setResult(responseType, data);
                PlayBackJourneyActivity.this.finish();
                return false;
            }
        });
        // The collapse and expand listeners store the state in the day's JSON object as
        // "isExpanded", then redraw. getGroupView reads that flag, not its isExpanded argument, to
        // pick the arrow image.
        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                JSONObject group = (JSONObject) mAdapter.getGroup(groupPosition);
                if (group != null){
                    try {
                        group.put("isExpanded", false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                JSONObject group = (JSONObject) mAdapter.getGroup(groupPosition);
                if (group != null){
                    try {
                        group.put("isExpanded", true);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        // Kept as a field because getChildView reads preferences again on every bind.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        IsMileUnit = preferences.getBoolean("mMileORKm", false);

        totalSpan = (LinearLayout) findViewById(R.id.total_span);
        // Tapping the summary returns the whole range as FULL_REQUEST.
        totalSpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fullRequestBack();
            }
        });
    }

    /**
     * Group and child both set to -1 mean no single day or trip was chosen.
     */
    private void fullRequestBack() {
        Intent data = getIntent();
        data.putExtra("imei", mCurrentImei);
        data.putExtra("group", -1);
        data.putExtra("child", -1);
        data.putExtra("data", sourceData);
        responseType = FULL_REQUEST;
        PlayBackJourneyActivity.this.setResult(responseType, data);
        PlayBackJourneyActivity.this.finish();
    }

    /**
     * The left button finishes without calling setResult, so the caller gets the default cancelled
     * result. The right button does nothing and initActionBar hides it.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.left_img_btn:
                    PlayBackJourneyActivity.this.finish();
                    break;
                case R.id.right_img_btn:

                    break;
            }

        }
    };

    /**
     * The custom bar view is set before the findViewById calls, because its title and buttons can
     * only be found once the view is attached to the window.
     */
    private void initActionBar() {

        actionBar = getSupportActionBar();
        View view = getLayoutInflater().inflate(R.layout.common_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);
        ((TextView)findViewById(R.id.action_bar_title)).setText(R.string.review);
        leftBackBtn = (ImageView) findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(myOnClickListener);
        rightNewBtn = (ImageView) findViewById(R.id.right_img_btn);
        rightNewBtn.setOnClickListener(myOnClickListener);
        // INVISIBLE, not GONE, keeps the button's space so the title keeps its position.
        rightNewBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Loading starts here, after onCreate has set the range, the unit flag and the adapter. The
     * retry budget is reset on each call.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        requestErrorTimeLimit = 5;


        if (needRequestData){
            showProgressHUD(true);
            mAdapter.requestReports(mCurrentImei, mStartTime, mEndTime);
        } else {
            try {
                // A supplied string that does not parse is only logged, leaving the totals and the
                // list empty.
                dealJourneyData(new JSONArray(sourceData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Showing first dismisses any HUD already on screen, so at most one is open. Hiding is a no-op
     * when none is showing.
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

    /**
     * Takes element 0 of the report array. On an empty array, getJSONObject throws, and the catch
     * leaves all fields and texts unchanged. Missing totals default to 0. The caller must call
     * notifyDataSetChanged for the list to pick up the new daysDatas.
     */
    public void dealJourneyData(JSONArray journeyDatas){
        try {
            deviceJourneyData = journeyDatas.getJSONObject(0);
            daysDatas = deviceJourneyData.optJSONArray("days_datas");
            long distance = deviceJourneyData.optLong("distance", 0);
            long idling = deviceJourneyData.optLong("idling", 0);
            long duration = deviceJourneyData.optLong("duration", 0);
            TextView mTxDistanceView = (TextView) findViewById(R.id.tx_total_distance);
            TextView mTxIdleView = (TextView) findViewById(R.id.tx_total_idle);
            TextView mTxDrivingView = (TextView) findViewById(R.id.tx_total_driving);
            String distanceunit = "km";
            Double distancevalue = 0.0;
            // Distance is divided by 1000 and labelled km. For example, 12345 gives "12.345km". In
            // mile mode, that 12.345 is further divided by Constants.mileDivKm.
            if (!IsMileUnit) {
                distancevalue = distance / 1000.0;
            } else {
                distancevalue = (distance) / 1000.0 / Constants.mileDivKm;
                distanceunit = "mile";
            }
            mTxDistanceView.setText(getText(R.string.totalMileage) + String.format("%.3f", (distancevalue)) + distanceunit);
            // Duration and idling go through DateUtil.secToTime, which formats them for display.
            mTxDrivingView.setText(getText(R.string.drivingTime) + DateUtil.secToTime(duration));
            mTxIdleView.setText(getText(R.string.idleTime) + DateUtil.secToTime(idling));
        }catch (JSONException jsonException){
            jsonException.printStackTrace();
        }
    }

    private ItemAdapter mAdapter;

    /**
     * Adapts the activity's daysDatas array: each group is a day object, and its children are the
     * trip objects in that day's "datas" array.
     */
    class ItemAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;

        public ItemAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * The HUD is hidden as soon as the report arrives, while the snapshot request still runs.
         * Only the snapshot callback publishes the data, so a failed report call never reaches the
         * list.
         */
        public void requestReports(final String imei, final long start, final long end) {
            OpenAPI.instance().getPlayBackJourney(imei, start, end, new OpenAPI.Callback() {

                @Override
                public void callback(OpenAPI.Callback.StatusCode status, String response) {
                    if (status == OpenAPI.Callback.StatusCode.OK) {

                        showProgressHUD(false);

                        try {

                            JSONObject jsonResult = new JSONObject(response);

                            JSONArray datalists = jsonResult.optJSONArray("journey-printdatas");

                            // With no trips in the report, snapshots are requested from the range
                            // start.
                            long requestStartTime = start;

                            //已有行程时，从最后一段行程结束之后开始请求快照
                            int voidStatusDatas = datalists.optJSONObject(0).optInt("amount");
                            JSONArray days_datas = datalists.optJSONObject(0).optJSONArray("days_datas");
                            // An empty "days_datas" array is attached when absent, so the snapshot
                            // step can append to it without further checks.
                            if (days_datas == null){
                                days_datas = new JSONArray();
                                datalists.optJSONObject(0).put("days_datas",days_datas);
                            }
                            // A trip is only looked for when the report's "amount" is non-zero and
                            // there is at least one day. For example, a last trip with end_date
                            // 1000 gives a snapshot request from 1001 to the range end.
                            if (voidStatusDatas != 0 && days_datas.length()>0){

                                JSONArray datas = days_datas.getJSONObject(days_datas.length() - 1).optJSONArray("datas");
                                if (datas !=null && datas.length() > 0){

                                    JSONObject lastJourney = datas.getJSONObject(datas.length() - 1);
                                    requestStartTime = lastJourney.optLong("end_date") + 1;
                                }

                            }

                            // Whatever the snapshot status, the code after the if block still
                            // serializes and shows the report, so a failed snapshot call only
                            // loses the extra trip.
                            OpenAPI.instance().getPlayBackSnapshot(imei, requestStartTime, end, 0, new OpenAPI.Callback() {
                                @Override
                                public void callback(StatusCode status, String response) {
                                    if (status == StatusCode.OK){

                                        try {

                                            JSONObject responseJsonObject = new JSONObject(response);
                                            JSONArray shotSnaps = responseJsonObject.optJSONArray("snapshots");

                                            // The snapshots from first to last become one trip.
                                            // Its distance is the difference between the two
                                            // "mileage" values, for example 7500 - 5000 = 2500,
                                            // and both pids are 0.
                                            if (shotSnaps.length()>0){

                                                JSONObject firstRecord = shotSnaps.getJSONObject(0);
                                                JSONObject lastRecord = shotSnaps.getJSONObject(shotSnaps.length()-1);

                                                JSONObject journey = new JSONObject();
                                                journey.put("distance",lastRecord.optLong("mileage") - firstRecord.optLong("mileage"));
                                                journey.put("start_pid",0);
                                                journey.put("start_date",firstRecord.optLong("date"));
                                                journey.put("start_lat",firstRecord.optDouble("latitude"));
                                                journey.put("start_lng",firstRecord.optDouble("longitude"));
                                                journey.put("start_addr",firstRecord.optString("address"));
                                                journey.put("end_pid",0);
                                                journey.put("end_date",lastRecord.optLong("date"));
                                                journey.put("end_lat",lastRecord.optDouble("latitude"));
                                                journey.put("end_lng",lastRecord.optDouble("longitude"));
                                                journey.put("end_addr",lastRecord.optString("address"));

                                                //找到最后一个
                                                JSONArray  days_datas = datalists.optJSONObject(0).optJSONArray("days_datas");
                                                if (days_datas == null){
                                                    days_datas = new JSONArray();
                                                    datalists.optJSONObject(0).put("days_datas",days_datas);
                                                }

                                                // With no days at all, a day dated at the range
                                                // start with zero totals is created so the trip has
                                                // a group. The totals already stored for the day and
                                                // the report are not changed by the added trip.
                                                if (days_datas.length() == 0){

                                                    JSONObject daysOject = new JSONObject();
                                                    daysOject.put("date",start);
                                                    daysOject.put("idling",0);
                                                    daysOject.put("distance",0);
                                                    daysOject.put("duration",0);
                                                    days_datas.put(daysOject);
                                                }
                                                // The trip is appended to the last day, and a
                                                // "datas" array is created for it when missing.
                                                JSONArray datas = days_datas.getJSONObject(days_datas.length()-1).optJSONArray("datas");

                                                if (datas == null){
                                                    datas = new JSONArray();
                                                    days_datas.getJSONObject(days_datas.length()-1).put("datas",datas);
                                                }

                                                datas.put(journey);

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Serialized after the merge, so later selections return the
                                    // report including any snapshot trip.
                                    sourceData = datalists.toString();
                                    dealJourneyData(datalists);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {

                        // With a budget of 5, the fifth non-OK report response gives up: it hides
                        // the HUD and the summary and shows a toast. Earlier failures log in and
                        // call requestReports again with the same arguments. A failed login ends
                        // the attempt without further retries.
                        requestErrorTimeLimit--;
                        if (requestErrorTimeLimit <= 0) {
                            showProgressHUD(false);
                            totalSpan.setVisibility(View.GONE);
                            Toast.makeText(PlayBackJourneyActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                            return;
                        }
                        OpenAPI.instance().login(PlayBackJourneyActivity.this, new OpenAPI.Callback() {
                            @Override
                            public void callback(OpenAPI.Callback.StatusCode status, String response) {

                                if (status == OpenAPI.Callback.StatusCode.OK) {

                                    requestReports(imei, start, end);

                                } else {
                                    showProgressHUD(false);
                                    Toast.makeText(PlayBackJourneyActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                    }
                }
            });
        }

        /**
         * The count stays 0 until data is parsed, so the list is empty while loading.
         */
        @Override
        public int getGroupCount() {

            if (daysDatas == null){
                return 0;
            }
            return daysDatas.length();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (daysDatas == null)
                return 0;
            try {
                JSONArray datas = daysDatas.getJSONObject(groupPosition).optJSONArray("datas");
                if (datas == null)
                    return 0;
                return datas.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (daysDatas == null){
                return null;
            }

            return daysDatas.optJSONObject(groupPosition);
        }

        /**
         * Looks up the day object, then the trip at childPosition. A JSONException from a
         * non-object day is logged, and null is returned.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {

            if (daysDatas == null)
                return 0;
            try {

                return daysDatas.getJSONObject(groupPosition).optJSONArray("datas").optJSONObject(childPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Every id is 0 and hasStableIds is false, so the list cannot keep rows by id across data
         * changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Row views are recycled with their holder stored in the tag. Each bind resets every text
         * and image, and the eye icon's group tag, so a reused view never shows another day's
         * data.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {

            GroupViewHolder viewHolder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.playback_group_item, null);

                viewHolder = new GroupViewHolder();

                viewHolder.mTripDate = (TextView) convertView.findViewById(R.id.trip_date);
                viewHolder.mMileage = (TextView) convertView.findViewById(R.id.tx_mileage);
                viewHolder.mDriving = (TextView) convertView.findViewById(R.id.tx_driving);
                viewHolder.mIdle = (TextView) convertView.findViewById(R.id.tx_idle);

                viewHolder.expandedImg = (ImageView) convertView.findViewById(R.id.expanded_img);
                viewHolder.eyeImg = (ImageView) convertView.findViewById(R.id.more_indicator);

                convertView.setTag(viewHolder);
            } else {

                viewHolder = (GroupViewHolder) convertView.getTag();
            }

            JSONObject object = (JSONObject) getGroup(groupPosition);
            if (object == null)
                return convertView;

            String distanceunit = "km";
            Double distancevalue = 0.0;
            if (!IsMileUnit) {
                distancevalue = object.optLong("distance", 0) / 1000.0;
            } else {
                distancevalue = (object.optLong("distance", 0)) / 1000.0 / Constants.mileDivKm;
                distanceunit = "mile";
            }

            if (object.optBoolean("isExpanded")){
                viewHolder.expandedImg.setImageResource(R.mipmap.street_drawer_up);
            } else {
                viewHolder.expandedImg.setImageResource(R.mipmap.street_drawer_down);
            }


            // The day's "date" is in milliseconds and is shown as dd/MM/yyyy in local time.
            viewHolder.mTripDate.setText(mDateFormat.format(new Date(object.optLong("date"))));

            // Same metre-to-km or metre-to-mile conversion as the summary in dealJourneyData,
            // applied to this day's distance.
            viewHolder.mMileage.setText(getText(R.string.totalMileage) + String.format("%.3f", (distancevalue)) + distanceunit);

            viewHolder.mDriving.setText(getText(R.string.drivingTime) + DateUtil.secToTime(object.optLong("duration")));
            viewHolder.mIdle.setText(getText(R.string.idleTime) + DateUtil.secToTime(object.optLong("idling")));
            viewHolder.eyeImg.setTag(groupPosition);
            viewHolder.eyeImg.setOnClickListener(eyeImgClick);
            return convertView;

        }

        class GroupViewHolder {
            private TextView mTripDate;
            private TextView mMileage;
            private TextView mDriving;
            private TextView mIdle;
            private ImageView eyeImg;
            private ImageView expandedImg;
        }

        /**
         * Fills one trip row. The times come from the start_date and end_date values in
         * milliseconds. The addresses come from the server text when it is present, otherwise from
         * the geocoding cache or the raw coordinate.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {

            View view = convertView;
            ChildViewHolder viewHolder;
            if (view == null) {

                view = View.inflate(getApplicationContext(), R.layout.playback_child_item, null);

                viewHolder = new ChildViewHolder();

                viewHolder.mStartTimeTextView = (TextView) view.findViewById(R.id.text_start_Time);
                viewHolder.mEndTimeTextView = (TextView) view.findViewById(R.id.text_end_time);
                viewHolder.mStartAddressTextView = (MarqueeTextView) view.findViewById(R.id.text_start_address);
                viewHolder.mEndAddressTextView = (MarqueeTextView) view.findViewById(R.id.text_end_address);
                viewHolder.mDistanceTextView = (TextView) view.findViewById(R.id.tx_distance);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) view.getTag();
            }

            // A missing trip object leaves the recycled view as it was.
            JSONObject object = (JSONObject) getChild(groupPosition, childPosition);
            if (object == null)
                return view;

            Boolean isAutoModelTime = preferences.getBoolean("mDaylight_saving_time", false);


            viewHolder.mStartTimeTextView.setText(mTimeFormat.format(object.optLong("start_date") + 0));


            viewHolder.mEndTimeTextView.setText(mTimeFormat.format(object.optLong("end_date") + 0));

            String address = object.optString("start_addr");
            // A blank server address falls back to the geocoding cache entry for this coordinate.
            // While nothing is cached, the coordinate's text is shown and
            // JourneyReportGeocoding.geocoding is started for this view.
            if (address.trim().equals("")) {

                JourneyReportGeocoding.Coord coord;
                coord = new JourneyReportGeocoding.Coord(object.optDouble("start_lat"), object.optDouble("start_lng"));
                String model = (String) JourneyReportGeocoding.cache().get(coord);

                String addressString = String.format("%s", TextUtils.isEmpty(model) ? coord.toString() : model);
                viewHolder.mStartAddressTextView.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.mStartAddressTextView.setText(addressString);

                if (TextUtils.isEmpty(model)) {

                    // The coordinate is stored on the view before the lookup is started. The last
                    // argument, true, marks the start point, and the end branch below passes
                    // false.
                    viewHolder.mStartAddressTextView.setTag(coord);

                    JourneyReportGeocoding.geocoding(viewHolder.mStartAddressTextView, coord.lat, coord.lng, mCurrentImei, object.optLong("start_pid"), object.optLong("end_pid"), true);
                }


            } else {

                viewHolder.mStartAddressTextView.setText(address);
            }

            address = object.optString("end_addr");

            // Same fallback as the start address, using the end coordinate.
            if (address.trim().equals("")) {

                JourneyReportGeocoding.Coord coord;
                coord = new JourneyReportGeocoding.Coord(object.optDouble("end_lat"), object.optDouble("end_lng"));

                String model = (String) JourneyReportGeocoding.cache().get(coord);

                String addressString = String.format("%s", TextUtils.isEmpty(model) ? coord.toString() : model);

                viewHolder.mEndAddressTextView.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.mEndAddressTextView.setText(addressString);

                if (TextUtils.isEmpty(model)) {
                    viewHolder.mEndAddressTextView.setTag(coord);

                    JourneyReportGeocoding.geocoding(viewHolder.mEndAddressTextView, coord.lat, coord.lng, mCurrentImei, object.optLong("start_pid"), object.optLong("end_pid"), false);
                }

            } else {

                viewHolder.mEndAddressTextView.setText(address);
            }

            String distanceunit = "km";
            Double distancevalue = 0.0;
            if (!IsMileUnit) {
                distancevalue = object.optLong("distance") / 1000.0;
            } else {
                distancevalue = (object.optLong("distance")) / 1000.0 / Constants.mileDivKm;
                distanceunit = "mile";
            }
            // Unlike the day header, the trip distance has no label prefix, only the number with
            // three decimals and the unit.
            viewHolder.mDistanceTextView.setText(String.format("%.3f", (distancevalue)) + distanceunit);
            return view;
        }

        class ChildViewHolder {

            TextView mStartTimeTextView;
            MarqueeTextView mStartAddressTextView;

            TextView mEndTimeTextView;
            MarqueeTextView mEndAddressTextView;

            TextView mDistanceTextView;

        }

        /**
         * Children must report selectable, or the list will not deliver trip taps to the
         * onChildClick listener set in onCreate.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }
}
