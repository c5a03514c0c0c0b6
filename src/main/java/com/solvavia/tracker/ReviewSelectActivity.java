/*
 * Lets the user pick one tracked device and a start and end date-time, then opens ReviewActivity
 * with the device's imei and both times as epoch milliseconds. The device spinner is filled from
 * DataCacheManager's cached device objects, and the chosen imei is kept in mCurrentImei.
 * SearchActivity can also set it: its result comes back through onActivityResult. Tapping a date
 * span runs a two-step chain: the date picker calls onDateSet, which opens the time picker, which
 * calls onTimeSet. The shared calendar and the selectEndDate flag carry the choice through that
 * chain into the matching text. onSubmit reads both texts back, checks their order and the network
 * state, then launches the review.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.model.DateSpinnerAdapter;
import com.solvavia.tracker.util.Helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the listener for both picker dialogs, so every date and time choice comes back through
 * onDateSet and onTimeSet.
 */
public class ReviewSelectActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Used as the fragment tags when the picker dialogs are shown through the support fragment
     * manager.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";

    private Spinner      deviceSpinner;
    private Spinner      dateSpinner;
    private TextView     startDateText;
    private TextView     endDateText;
    private LinearLayout startDateSpan;
    private LinearLayout endDateSpan;
    private ActionBar    actionBar;

    private ImageView leftImageButton;
    private ImageView rigthImageButton;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private DateSpinnerAdapter mDateSpinnerAdapter;

    /**
     * Set by the span click listeners before the date picker opens and read in onDateSet and
     * onTimeSet; true means the end text is being edited.
     */
    private boolean selectEndDate = false;
    /**
     * Shared by the picker chain: onDateSet writes year, month and day, and onTimeSet adds hour
     * and minute before formatting. Seconds and milliseconds stay at the values from when the
     * activity was created.
     */
    final   Calendar  calendar           = Calendar.getInstance();
    private DeviceSpinnerAdapter mSpinnerAdapter;

    /**
     * Null or empty makes onSubmit show the select-one-device dialog instead of launching.
     */
    private String mCurrentImei;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_select);

        // Read before initSpinner, which uses it to choose the spinner's starting row.
        mCurrentImei = getIntent().getStringExtra("imei");
        initActionBar();
        // Must run before initSpinner, because the date spinner's listener writes into
        // startDateText and endDateText.
        initDateTexts();
        initDateTimePickers();
        initSpinner();
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();

        View mCustomView = getLayoutInflater().inflate(R.layout.select_action_bar, null);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mCustomView);

        leftImageButton = (ImageView) findViewById(R.id.select_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);

        rigthImageButton = (ImageView) findViewById(R.id.select_right_id);
        rigthImageButton.setOnClickListener(myOnClickListener);

        ImageView searchBtn = (ImageView) findViewById(R.id.img_review_search);
        searchBtn.setOnClickListener(searchClickListener);

    }

    /**
     * Fills the device spinner from the cache and selects the row whose imei matches mCurrentImei,
     * falling back to row 0. Then it wires the date preset spinner, whose selection overwrites
     * both date texts.
     */
    private void initSpinner() {
        mSpinnerAdapter = new DeviceSpinnerAdapter(this);

        int selIndex = 0;
        try {

            // The adapter skips any device whose imei is already present, so its rows can be fewer
            // than the cached objects.
            mSpinnerAdapter.add(DataCacheManager.instance().getObjects());
            if (DataCacheManager.instance().getObjects().size() > 0) {
                for (int i = 0; i < DataCacheManager.instance().getObjects().size(); i++) {
                    // The loop has no break, so the last matching index wins. getString throws
                    // JSONException for a device without "imei"; the catch below then keeps the
                    // index found so far.
                    if (DataCacheManager.instance().getObjects().get(i).getString("imei").equals(mCurrentImei)) {
                        selIndex = i;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        deviceSpinner = (Spinner) findViewById(R.id.device_spinner);
        deviceSpinner.setAdapter(mSpinnerAdapter);
        // The index is taken from the cache list and used as a spinner row; the two line up as
        // long as no imei repeats in the cache.
        deviceSpinner.setSelection(selIndex);
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = (JSONObject) mSpinnerAdapter.getItem(position);
                // A device without "imei" sets mCurrentImei to null, which onSubmit treats as no
                // selection.
                mCurrentImei = obj.optString("imei", null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mDateSpinnerAdapter = new DateSpinnerAdapter(ReviewSelectActivity.this);
        dateSpinner = (Spinner) findViewById(R.id.date_spinner);
        dateSpinner.setAdapter(mDateSpinnerAdapter);

        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // DateSpinnerAdapter maps each preset row to a start and end Date, and both are
                // formatted with the same pattern that onSubmit later parses.
                Date start = DateSpinnerAdapter.getStartDate(position);
                Date end = DateSpinnerAdapter.getEndDate(position);
                SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
                startDateText.setText(sdf.format(start));
                endDateText.setText(sdf.format(end));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Position 0's range reaches the texts through the listener above, replacing the defaults
        // that initDateTexts wrote.
        dateSpinner.setSelection(0, true);
    }

    /**
     * Holds device JSON objects in insertion order, one per distinct imei, and shows each by its
     * decoded config name.
     */
    private class DeviceSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private List<JSONObject> mDevices;
        private Context          mContext;

        private DeviceSpinnerAdapter(Context context) {
            mDevices = Collections.synchronizedList(new ArrayList<JSONObject>());
            mContext = context;
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row identity comes from the position only.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Observers are not recorded, so notifyDataSetChanged reaches no attached view; the rows
         * shown are the ones present when the adapter is set.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public boolean isEmpty() {
            return mDevices.size() == 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }


        /**
         * Linear scan for an existing entry with the same imei; on a match the new object is
         * dropped and the first one stays. Entries without an "imei" key never count as a match.
         */
        public void add(JSONObject device) {
            boolean found = false;
            for (JSONObject obj : mDevices) {
                if (obj.has("imei") && obj.optString("imei").equals(device.optString("imei"))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mDevices.add(device);
            }
        }


        public void add(Collection<JSONObject> objs) {
            for (JSONObject obj : objs) {
                add(obj);
            }
        }


        /**
         * Returns the position of the first entry with this imei, or -1 when none has it.
         */
        public int indexOf(String imei) {
            int i = 0;
            for (JSONObject obj : mDevices) {
                if (obj.has("imei") && obj.optString("imei").equals(imei)) {
                    return i;
                }
                i++;
            }
            return -1;
        }

        /**
         * Builds the open list's row. A null convertView is inflated fresh, otherwise the recycled
         * view is refilled.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.spinner_daropdown_item, null);
            }

            JSONObject device = mDevices.get(position);
            // The name is stored URL-encoded, so "+" becomes a space. "Unknown" is used when there
            // is no config or it has no "name" key.
            JSONObject config = device.optJSONObject("config");
            try {
            	((TextView)convertView.findViewById(R.id.main_title)).setText(URLDecoder.decode(config == null ? "Unknown" : config.optString("name", "Unknown"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }
            ((TextView)convertView.findViewById(R.id.sub_title)).setText(device.optString("imei", "Unknown"));
            // The imei is written to the sub title but the view is hidden, so each row shows only
            // the name.
            convertView.findViewById(R.id.sub_title).setVisibility(View.GONE);
            return convertView;
        }

        /**
         * Builds the closed spinner's face with the same row layout and content as
         * getDropDownView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.spinner_daropdown_item, null);
            }

            JSONObject device = mDevices.get(position);
            JSONObject config = device.optJSONObject("config");
            try {
            	((TextView)convertView.findViewById(R.id.main_title)).setText(URLDecoder.decode(config == null ? "Unknown" : config.optString("name", "Unknown"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }
            ((TextView)convertView.findViewById(R.id.sub_title)).setText(device.optString("imei", "Unknown"));
            convertView.findViewById(R.id.sub_title).setVisibility(View.GONE);
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; SearchActivity sets Constants.SearchCode when a row is
        // tapped, and a back press leaves the selection unchanged.
        if (Constants.SearchCode == resultCode) {
            setSelection(data.getStringExtra("imei"));
        }
    }

    /**
     * Finds the imei by a linear scan over the cached objects and moves the spinner there, also
     * updating mCurrentImei.
     */
    public void setSelection(String imei) {
        List<JSONObject> objects = DataCacheManager.instance().getObjects();
        int index = 0;
        while (index < objects.size() && !objects.get(index).optString("imei").equals(imei)) {
            index++;
        }
        // The loop ends with index equal to size when no object matches, and in that case nothing
        // changes.
        if (index != objects.size()) {
            Log.e("TAG", String.valueOf(index));
            mCurrentImei = imei;
            deviceSpinner.setSelection(index, true);
        }
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ReviewSelectActivity.this, SearchActivity.class);
            // The request code is sent, but onActivityResult decides by the result code alone.
            startActivityForResult(intent, Constants.SearchImeiFromReviewTab);
        }
    };


    /**
     * Both pickers start at the calendar's current date and time, and both report back to this
     * activity.
     */
    private void initDateTimePickers() {
        datePickerDialog = new DatePickerDialog();
        timePickerDialog = new TimePickerDialog();

        datePickerDialog.initialize(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        timePickerDialog.initialize(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);

        datePickerDialog.setVibrate(true);
        // Years outside 2014 to 2028 cannot be picked.
        datePickerDialog.setYearRange(2014, 2028);
        datePickerDialog.setCloseOnSingleTapDay(true);

        timePickerDialog.setVibrate(true);
        // With this off, a minute tap does not dismiss the time picker, so the user confirms it
        // explicitly.
        timePickerDialog.setCloseOnSingleTapMinute(false);

        datePickerDialog.setOnDateSetListener(this);
        timePickerDialog.setOnTimeSetListener(this);
    }

    private void initDateTexts() {
        startDateText = (TextView) findViewById(R.id.text_start_date);
        endDateText = (TextView) findViewById(R.id.text_end_date);

        startDateSpan = (LinearLayout) findViewById(R.id.span_start_date);
        endDateSpan = (LinearLayout) findViewById(R.id.span_end_date);

        startDateSpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the picker chain to write into the start text.
                selectEndDate = false;
                SimpleDateFormat sp = new SimpleDateFormat("dd / MM / yyyy");
                String editDate = startDateText.getText().toString();
                Date startDate;
                try {
                    // The texts hold "dd / MM / yyyy  HH : mm", but parse(String) reads only as
                    // much as this date-only pattern needs and ignores the time that follows, so
                    // the picker opens on the shown day.
                    startDate = sp.parse(editDate);
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTime(startDate);
                    datePickerDialog.initialize(ReviewSelectActivity.this, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH), false);
                } catch (ParseException e) {
                    // On failure the date picker keeps its earlier initialization and still opens.
                    e.printStackTrace();
                }
                datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });

        endDateSpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the picker chain to write into the end text.
                selectEndDate = true;
                SimpleDateFormat sp = new SimpleDateFormat("dd / MM / yyyy");
                String editDate = endDateText.getText().toString();
                Date endDate;
                try {
                    endDate = sp.parse(editDate);
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.setTime(endDate);
                    datePickerDialog.initialize(ReviewSelectActivity.this, calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH), false);
                } catch (ParseException e) {
                    // On failure the date picker keeps its earlier initialization and still opens.
                    e.printStackTrace();
                }
                datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });

        SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy  HH : mm");


        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int, so the start text defaults
        // to exactly one day before now.
        startDateText.setText(sdf.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)));
        endDateText.setText(sdf.format(new Date()));
    }


    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Month is zero-based, as Calendar expects, and hour and minute are left for onTimeSet.
        calendar.set(year, month, day);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
            // Reads the hour and minute already shown in the text being edited, so the time picker
            // opens on them. Any failure is swallowed and the picker keeps its previous time.
            Date date = sdf.parse(selectEndDate ? endDateText.getText().toString() : startDateText.getText().toString());
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(date);
            timePickerDialog.initialize(this, calendar1.get(Calendar.HOUR_OF_DAY), calendar1.get(Calendar.MINUTE), false, false);
        } catch (Exception e) {
        }
        // The time picker opens even if the parse above failed.
        timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // Completes the shared calendar, whose date part onDateSet has already set, and writes the
        // result into the text chosen by selectEndDate.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
        try {
            if (selectEndDate) {
                ((TextView) findViewById(R.id.text_end_date)).setText(sdf.format(calendar.getTime()), TextView.BufferType.EDITABLE);
                // The chosen Date is also kept as the view's tag; onSubmit reads the text, not the
                // tag.
                findViewById(R.id.text_end_date).setTag(calendar.getTime());
            } else {
                ((TextView) findViewById(R.id.text_start_date)).setText(sdf.format(calendar.getTime()), TextView.BufferType.EDITABLE);
                findViewById(R.id.text_start_date).setTag(calendar.getTime());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Validates the device and date range, then launches the review directly or after a
     * mobile-data confirmation, depending on network type and a preference.
     */
    public void onSubmit() {
        if (TextUtils.isEmpty(mCurrentImei)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.select_one_device);
            builder.setTitle(R.string.tips);
            builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();

            return;
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
        final String startDateStr = startDateText.getText().toString();
        final String endDateStr = endDateText.getText().toString();

        try {
            final Date startDate = sdf.parse(startDateStr);
            final Date endDate = sdf.parse(endDateStr);
            // Only a start strictly later than the end is refused, so equal times pass; for
            // example, start 14 : 30 and end 14 : 00 on the same day shows the toast.
            if (startDate.getTime() > endDate.getTime()) {
                Toast.makeText(this, R.string.str_alert_start_date_must_less_than_end_date, Toast.LENGTH_SHORT).show();
                return;
            }

            // -1: no connection, 1: wifi
            int netstatus = Helper.getConnectedType(this);
            if (-1 == netstatus) {
                Toast.makeText(this, R.string.net_not_connected, Toast.LENGTH_LONG).show();
            } else if (1 == netstatus) {
                presentReviewActivity(mCurrentImei, startDate, endDate);
            } else {
                // The "network_confirm" preference defaults to true, so without a stored value the
                // user is asked before loading over a non-wifi connection.
                Boolean needConfirm = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("network_confirm", true);
                if (needConfirm) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.net_not_wifi);
                    builder.setTitle(R.string.confirm);
                    builder.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            presentReviewActivity(mCurrentImei, startDate, endDate);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    // With confirmation turned off, the review opens right away on a non-wifi
                    // connection.
                    presentReviewActivity(mCurrentImei, startDate, endDate);
                }
            }
        } catch (ParseException e) {
            // Reached when either text does not match the full date-time pattern, for example one
            // missing the time part.
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Wrong date format!");
            builder.setTitle("Tips");
            builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }


    /**
     * Start and end are passed as milliseconds since the epoch under "start_date" and "end_date".
     */
    private void presentReviewActivity(String imei, Date startDate, Date endDate) {
        Intent intent = new Intent(this, ReviewActivity.class);
        intent.putExtra("imei", imei);
        intent.putExtra("start_date", startDate.getTime());
        intent.putExtra("end_date", endDate.getTime());
        startActivity(intent);
    }

    /**
     * Serves both action bar images: the left one closes the screen and the right one submits.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.select_left_id) {
                ReviewSelectActivity.this.finish();
            } else if (view.getId() == R.id.select_right_id){
                ReviewSelectActivity.this.onSubmit();
            }
        }
    };
}
