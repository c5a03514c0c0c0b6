/*
 * Lists a device's trip records, one row per JSON object in the array passed as the "records"
 * extra of the launching Intent. onCreate parses that string and installs a custom action bar
 * whose centre shows the titleDate extra and whose left image closes the activity. It then hands
 * the array to ItemAdapter. ItemAdapter binds each object's times, addresses, durations, fuel,
 * cost, speed and distance to a recycled row, reading unit choices from default shared preferences
 * on every bind. Rows without a stored address show a cached address or the coordinate, and pass
 * the view to JourneyReportGeocoding together with the imei extra.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.map.JourneyReportGeocoding;
import com.solvavia.tracker.util.DateUtil;
import com.solvavia.tracker.view.MarqueeTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneyDetailActivity extends AppCompatActivity {

    private ListView mListView;
    private ItemAdapter mListAdapter;
    /**
     * There is no separator between day and time, so every formatted string begins with the
     * ten-character yyyy-MM-dd part. getView cuts that off with substring(10) to show only
     * HH:mm:ss. Times use the device's default time zone.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
    /**
     * Device identifier from the "imei" extra, passed on to each geocoding request.
     */
    private String imei;
    private String titleDate;
    private ImageView leftImageButton;
    private ActionBar actionBar;
    private TextView textViewCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_report);
        mListView  = (ListView) findViewById(R.id.listView);
        mListView.setDividerHeight(0);
        Intent mIntent = this.getIntent();
        String DeviceData = mIntent.getStringExtra("records");
                titleDate = mIntent.getStringExtra("titleDate");
        imei = mIntent.getStringExtra("imei");
        actionBar = getSupportActionBar();
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.tirp_reports_details, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);
        // The custom view's image and title are looked up through the activity's findViewById
        // after setCustomView has attached them to the action bar, so these lookups must stay
        // after that call.
        leftImageButton = (ImageView) findViewById(R.id.trip_reports_details_bar_left_id);
        textViewCenter = (TextView) findViewById(R.id.trip_reports_details_bar_center_id);
        textViewCenter.setText(titleDate);
        leftImageButton.setOnClickListener(myOnClickListener);
        // If the extra is not valid JSON, the error is only printed and the adapter gets null,
        // which getCount turns into an empty list.
        JSONArray journeyList=null;
        try {
            journeyList =  new JSONArray(DeviceData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mListAdapter = new ItemAdapter(journeyList);
        mListView.setAdapter(mListAdapter);
    }
    /**
     * Initialised as a field, so it already exists when onCreate registers it on the back image.
     * Only that image's id finishes the activity.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.trip_reports_details_bar_left_id:finish();
                    break;
                default:
                    break;
            }
        }
    };


    class ItemAdapter extends BaseAdapter {

        /**
         * Null when parsing failed.
         */
        private JSONArray mItems;

        public ItemAdapter(JSONArray items) {
            mItems = items;
        }
        @Override
        public int getCount() {
            return mItems != null ? mItems.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null when the position has no element, because JSONArray.get throws
            // JSONException for a missing index.
            try {
                return mItems.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        class ViewHolder {
            TextView mStartTimeTextView;
            TextView mEndTimeTextView;
            MarqueeTextView mStartAddressTextView;
            MarqueeTextView mEndAddressTextView;
            TextView mDurationTextView;
            TextView mMinFuelTextView;
            TextView mMaxFuelTextView;
            TextView mMaxSpeedTextView;
            TextView mIdleTextView;
            TextView mOdometerTextView;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated and its views are looked up once. Recycled rows reuse the
            // ViewHolder stored in their tag, which is why the tag is always set on the inflate
            // path.
            View view = convertView;
            if (convertView == null) {
                view = View.inflate(getApplicationContext(), R.layout.journey_detail_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.mStartTimeTextView = (TextView) view.findViewById(R.id.text_start_Time);
                viewHolder.mEndTimeTextView = (TextView) view.findViewById(R.id.text_end_time);
                viewHolder.mStartAddressTextView = (MarqueeTextView) view.findViewById(R.id.text_start_address);
                viewHolder.mEndAddressTextView = (MarqueeTextView) view.findViewById(R.id.text_end_address);
                viewHolder.mDurationTextView = (TextView) view.findViewById(R.id.text_duration);
                viewHolder.mMaxSpeedTextView = (TextView)view.findViewById(R.id.text_maxSpee);
                viewHolder.mMinFuelTextView = (TextView)view.findViewById(R.id.text_minFuel);
                viewHolder.mMaxFuelTextView = (TextView)view.findViewById(R.id.text_MaxFuel);
                viewHolder.mIdleTextView = (TextView)view.findViewById(R.id.text_idling);
                viewHolder.mOdometerTextView = (TextView)view.findViewById(R.id.text_Odometer);
                view.setTag(viewHolder);
            }
            JSONObject item = (JSONObject) getItem(position);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Preferences are read on each bind, so a unit change shows on rows bound afterwards
            // without rebuilding the adapter.
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(JourneyDetailActivity.this);
            Boolean daylight_saving_time = mPreferences.getBoolean("mDaylight_saving_time", false);
            // start_date and end_date are epoch milliseconds passed to DateFormat.format(Object)
            // as a Long. A missing key gives 0, which shows the epoch instant in local time.
            viewHolder.mStartTimeTextView.setText(mDateFormat.format(item.optLong("start_date") + 0l).substring(10));
            viewHolder.mEndTimeTextView.setText(mDateFormat.format(item.optLong("end_date")+ 0l).substring(10));
            String start_addr = item.optString("start_addr");
            // A blank or missing start_addr (optString returns an empty string) falls back to the
            // coordinates. The row shows a cached geocode if there is one, otherwise the Coord's
            // text, and starts a geocoding request for this view. The last argument is true for
            // the start point and false for the end point below.
            if(start_addr.trim().equals("")){
                JourneyReportGeocoding.Coord coord = new JourneyReportGeocoding.Coord(item.optDouble("start_lat"), item.optDouble("start_lng"));
                String addressText = (String) JourneyReportGeocoding.cache().get(coord);
                String address = String.format("%s", TextUtils.isEmpty(addressText)?coord.toString():addressText);
                viewHolder.mStartAddressTextView.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.mStartAddressTextView.setText(address);
                if(TextUtils.isEmpty(addressText)) {
                    // Tagging the address view with its coordinate records which point this
                    // possibly recycled view was last bound to.
                    viewHolder.mStartAddressTextView.setTag(coord);
                    JourneyReportGeocoding.geocoding(viewHolder.mStartAddressTextView, coord.lat, coord.lng, imei, item.optLong("start_pid"), item.optLong("end_pid"), true);
                }
            }else{
                viewHolder.mStartAddressTextView.setText(start_addr);
            }

            String end_addr = item.optString("end_addr");
            if(end_addr.trim().equals("")){
                JourneyReportGeocoding.Coord coord = new JourneyReportGeocoding.Coord(item.optDouble("end_lat"), item.optDouble("end_lng"));
                String addressText = (String) JourneyReportGeocoding.cache().get(coord);
                String address = String.format("%s", TextUtils.isEmpty(addressText)?coord.toString():addressText);
                viewHolder.mEndAddressTextView.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.mEndAddressTextView.setText(address);
                if(TextUtils.isEmpty(addressText)) {
                    viewHolder.mEndAddressTextView.setTag(coord);
                    JourneyReportGeocoding.geocoding(viewHolder.mEndAddressTextView, coord.lat, coord.lng, imei, item.optLong("start_pid"), item.optLong("end_pid"), false);
                }
            }else{
                viewHolder.mEndAddressTextView.setText(end_addr);
            }

            // duration and idling are seconds, turned into display text by DateUtil.secToTime.
            viewHolder.mDurationTextView.setText(DateUtil.secToTime(item.optLong("duration")));
            viewHolder.mIdleTextView.setText(DateUtil.secToTime(item.optLong("idling")));
            // km
            Double MaxSpeed=0.000,Mileage = 0.000;
            Boolean mMileOrKm  = mPreferences.getBoolean("mMileORKm", false);
            Boolean mGalionLitre = mPreferences.getBoolean("galionLitre", false);
            String mSpeedUnit,mMileageUnit;
            // Distance is in metres, hence the division by 1000 first. Example in km mode with a
            // decimal-point locale: distance 12500 shows 12.500km and max_speed 80 shows
            // 80.000km/h. In mile mode both values are also divided by Constants.mileDivKm.
            if(!mMileOrKm){
                MaxSpeed = item.optDouble("max_speed")/1.0;
                Mileage = item.optLong("distance")/1000.0;
                mSpeedUnit ="km";
                mMileageUnit = "km";
            }else{
                MaxSpeed = item.optDouble("max_speed")/Constants.mileDivKm;
                Mileage = item.optLong("distance")/1000.0/Constants.mileDivKm;
                mSpeedUnit = "mile";
                mMileageUnit = "mile";
            }
            // optDouble gives NaN for a missing key, which %.3f prints as NaN. The value is
            // treated as litres and divided by Constants.galDivL to show gallons when galionLitre
            // is set.
            Double minFuelValue = item.optDouble("fuel_consumption");
            if(mGalionLitre){
                minFuelValue = minFuelValue / Constants.galDivL;
            }
            viewHolder.mMinFuelTextView.setText(String.format("%.3f%s", minFuelValue, mGalionLitre?" gal":" L"));
            // trip_cost is printed with three decimals and no currency or unit.
            Double maxFuelValue = item.optDouble("trip_cost");
            viewHolder.mMaxFuelTextView.setText(String.format("%.3f",maxFuelValue));
            viewHolder.mMaxSpeedTextView.setText(String.format("%.3f",MaxSpeed)+mSpeedUnit+"/h");
            viewHolder.mOdometerTextView.setText(String.format("%.3f",Mileage)+mMileageUnit);
            return view;
        }
    }

}
