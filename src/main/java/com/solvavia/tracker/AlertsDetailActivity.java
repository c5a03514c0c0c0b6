/*
 * Shows one day's alert records, passed in as a JSON array string under "records", with one row
 * per alert showing time, address, alert type and speed. The title comes from "titleDate", and the
 * IMEI is kept for reverse geocoding. ItemAdapter reads the parsed array. Each row converts speed
 * to the unit chosen in preferences and, when a record has no address, shows a cached or
 * still-pending reverse-geocoded location.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.MarqueeTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertsDetailActivity extends AppCompatActivity {

    private ListView mListView;
    private ItemAdapter mListAdapter;
    private ImageView  leftImageButton;
    private TextView textViewCenter;
    private String titleDate;
    private String imei;
    private ActionBar actionBar;
    /**
     * The pattern has no separator between date and time; getView relies on the date part being
     * exactly 10 characters.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_report);

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setDividerHeight(0);
        JSONArray jsonArray = null;
        Intent intent = getIntent();
        String records = intent.getStringExtra("records");
        titleDate=intent.getStringExtra("titleDate");
        imei=intent.getStringExtra("imei");
        actionBar=getSupportActionBar();
        View view = getLayoutInflater().inflate(R.layout.alerts_reports_details,null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);


        leftImageButton = (ImageView)findViewById(R.id.alerts_reports_details_bar_left_id);
        textViewCenter=(TextView)findViewById(R.id.alerts_reports_details_bar_center_id);
        textViewCenter.setText(titleDate);
        leftImageButton.setOnClickListener(myOnClickListener);

        // If records is not valid JSON, the array stays null and the list is empty, because
        // getCount returns 0 for a null array.
        try {
            jsonArray = new JSONArray(records);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mListAdapter = new ItemAdapter(jsonArray);
        mListView.setAdapter(mListAdapter);
    }

    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The back image in the custom bar closes this screen.
            if(v.getId() == R.id.alerts_reports_details_bar_left_id){

                AlertsDetailActivity.this.finish();

            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home menu item also closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Read-only adapter over the alert records array; each element is expected to be a JSON
     * object.
     */
    class ItemAdapter extends BaseAdapter {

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
            // An index outside the array yields null instead of an exception.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            ViewHolder viewHolder = null;
            // A new row gets a ViewHolder in its tag and a recycled row already has one, so the
            // tag is read after both branches.
            if (convertView == null) {
                view = View.inflate(getApplicationContext(), R.layout.alerts_detail_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mAlertTimeTextView = (TextView) view.findViewById(R.id.text_alert_time);
                viewHolder.mAlertAddressTextView = (MarqueeTextView) view.findViewById(R.id.text_alert_address);
                viewHolder.mSpeedTextView = (TextView) view.findViewById(R.id.text_speed);
                viewHolder.mAlertTextView = (TextView) view.findViewById(R.id.text_alert);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }

            JSONObject jsonObject = (JSONObject) getItem(position);
            viewHolder = (ViewHolder) view.getTag();
            Double speed = 0d;
            //单位
            String units = null;
            Boolean mMileORKm = null;
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(AlertsDetailActivity.this);
            //km 0 ，mile
            // 1
            mMileORKm = mPreferences.getBoolean("mMileORKm", false);
            if (!mMileORKm) {
                //km
                units = "km";
                speed = jsonObject.optDouble("speed") / 1;
            } else {
                //mile
                units = "mile";
                // In miles mode the raw speed is divided by Constants.mileDivKm; in km mode it is
                // shown as it is.
                speed = jsonObject.optDouble("speed") / Constants.mileDivKm;
            }

            long daylightSavingTime=0l;
            // Dropping the first 10 characters, the "yyyy-MM-dd" part, leaves "HH:mm:ss";
            // daylightSavingTime is 0, so the timestamp is not shifted.
            viewHolder.mAlertTimeTextView.setText(mDateFormat.format(jsonObject.optLong("time")+ daylightSavingTime).substring(10));

            String address = jsonObject.optString("address");

            // optString gives "" for a missing address, so a missing, empty or whitespace-only
            // address all lead to reverse geocoding.
            if(address.trim().equals("")){

                final ReverseGeocoding.Coord coord = new ReverseGeocoding.Coord(jsonObject.optDouble("lat"), jsonObject.optDouble("lng"));
                // The geocoding cache is keyed by the coordinate's string form.
                String geocoding = ReverseGeocoding.cache().get(coord.toString());

                // Until a name is cached, the row shows the coordinate text itself.
                String result = String.format("%s", TextUtils.isEmpty(geocoding) ? coord.toString() : geocoding);
                viewHolder.mAlertAddressTextView.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.mAlertAddressTextView.setText(result);

                if (TextUtils.isEmpty(geocoding)) {
                    // The view is tagged with the coordinate it is waiting on and is itself passed
                    // to the geocoding call together with the record's pid, IMEI, code and time.
                    viewHolder.mAlertAddressTextView.setTag(coord);
                    // Every "geo" in pid is removed before it is passed on.
                    String pid=jsonObject.optString("pid").replace("geo","");
                    ReverseGeocoding.geocoding(viewHolder.mAlertAddressTextView,String.valueOf(coord.lat),String.valueOf(coord.lng),pid,imei,jsonObject.optLong("code"),jsonObject.optLong("time"));
                }

            }else{
                viewHolder.mAlertAddressTextView.setText(address);
            }
            // The numeric alert code is turned into text by Utils.getAlertsDesc.
            viewHolder.mAlertTextView.setText(Utils.getAlertsDesc(AlertsDetailActivity.this, jsonObject.optLong("code")));
            // Example: a speed of 12.5 in km mode shows "12.500km/h"; String.format uses the
            // default locale, so the decimal mark can differ.
            viewHolder.mSpeedTextView.setText(String.format("%.3f",speed)+units+"/h");
            return view;
        }

        class ViewHolder {
            TextView mAlertTimeTextView;
            MarqueeTextView mAlertAddressTextView;
            TextView mSpeedTextView;
            TextView mAlertTextView;
        }
    }
}
