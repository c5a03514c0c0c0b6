/*
 * Shows a review tab where the user picks one tracked device and a start and end time, then opens
 * ReviewActivity for that device and range. Devices come from the cached JSON objects of
 * DataCacheManager through a spinner adapter that drops repeated imeis. Date presets and the two
 * pickers both write into the start and end text fields. onSubmit reads its range from these
 * fields, not from the pickers. Tapping a field runs the date picker and then the time picker. The
 * two pickers share the calendar field and the selectEndDate flag to know which field to fill.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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

import androidx.fragment.app.Fragment;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.model.DateSpinnerAdapter;
import com.solvavia.tracker.util.Helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MainTabReview extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {
    /**
     * Fragment-manager tags under which the shared date and time picker dialogs are shown.
     */
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String TIMEPICKER_TAG = "timepicker";
    /**
     * Chooses which text field the date-then-time picker chain edits; set by the span click
     * handlers and read in onDateSet and onTimeSet.
     */
    private boolean selectEndDate = false;
    private View currentView;
    private TextView startDateText;
    private TextView endDateText;
    private LinearLayout startDateSpan;
    private LinearLayout endDateSpan;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private ImageView submitBtn;
    private Spinner deviceSpinner;
    private Spinner dateSpinner;
    private DeviceSpinnerAdapter mSpinnerAdapter;
    private DateSpinnerAdapter mDateSpinnerAdapter;
    /**
     * Device identifier sent to ReviewActivity on submit; when null or empty, onSubmit stops and
     * asks the user to pick a device.
     */
    private String mCurrentImei;
    /**
     * Shared by both picker callbacks: onDateSet writes year, month and day, onTimeSet writes hour
     * and minute and then formats the whole value, so the date step must run first and any field
     * not set carries over from the last pick.
     */
    final Calendar calendar = Calendar.getInstance();

    /**
     * Started through the host activity, so the search result with request code
     * SearchImeiFromReviewTab arrives at the activity rather than this fragment.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            getActivity().startActivityForResult(intent,Constants.SearchImeiFromReviewTab);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_main_tab_review, container, false);
        // Must be stored before the init calls below, since each of them finds its views through
        // currentView.
        currentView = view;
        submitBtn = (ImageView)view.findViewById(R.id.review_right_id);
        submitBtn.setOnClickListener(myOnClickListener);

        ((ImageView)currentView.findViewById(R.id.img_review_search)).setOnClickListener(searchClickListener);

        // Runs before initSpinner so the date spinner's listener, which writes into startDateText
        // and endDateText, finds both fields already bound.
        initDateTexts();
        initDateTimePickers();
        initSpinner();

        return view;
    }
    /**
     * Finds the position of the given imei in the cached device list with a linear scan and uses
     * that index as the device spinner position.
     */
    public void setSelection(String currentImei){
        int position=0;
        List<JSONObject> objList = DataCacheManager.instance().getObjects();
        for(position=0; position<objList.size(); position++){
            JSONObject obj = objList.get(position);
            if(obj.optString("imei").equals(currentImei)){
                break;
            }
        }
        // The loop only reaches the list size when no entry matched, in which case the current
        // selection and mCurrentImei stay unchanged.
        if(position==objList.size()){
            return;
        }
        Log.e("TAG",String.valueOf(position));
        mCurrentImei = currentImei;
        // The animated selection also fires the spinner's item listener, which sets mCurrentImei
        // again from the chosen adapter item.
        deviceSpinner.setSelection(position,true);
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // currentView is null until onCreateView has run, so the spinners are only rebuilt once
        // the layout exists; a rebuild resets the device choice to the first entry.
        if(isVisibleToUser && currentView != null)
        {
            initSpinner();
        }
    }
    /**
     * Builds a new device adapter and a new date adapter each call. Preset selection is reset to
     * position zero, and mCurrentImei is reset to the first cached device.
     */
    private void initSpinner() {
        mSpinnerAdapter = new DeviceSpinnerAdapter(this.getActivity());
        try {
            this.mSpinnerAdapter.add(DataCacheManager.instance().getObjects());

            if (DataCacheManager.instance().getObjects().size() > 0) {
                // getString throws when the first object has no "imei", which the catch below
                // absorbs, leaving mCurrentImei at its earlier value.
                mCurrentImei = DataCacheManager.instance().getObjects().get(0).getString("imei");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        deviceSpinner = (Spinner)this.currentView.findViewById(R.id.device_spinner);
        deviceSpinner.setAdapter(mSpinnerAdapter);
        deviceSpinner.setSelection(0,true);
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = (JSONObject)mSpinnerAdapter.getItem(position);
                // The null fallback means a device without "imei" leaves mCurrentImei null, so
                // submit shows the select-device dialog.
                mCurrentImei = obj.optString("imei",null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mDateSpinnerAdapter = new DateSpinnerAdapter(getActivity());
        dateSpinner = (Spinner)this.currentView.findViewById(R.id.date_spinner);
        dateSpinner.setAdapter(mDateSpinnerAdapter);
        dateSpinner.setSelection(0,true);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each preset position maps to a start and end date supplied by
                // DateSpinnerAdapter; choosing one overwrites anything set with the pickers.
                Date startDate = DateSpinnerAdapter.getStartDate(position);
                Date endDate = DateSpinnerAdapter.getEndDate(position);
                // Uses the same pattern that onSubmit parses, so preset values always pass the
                // date check there.
                DateFormat appendedFormat = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
                startDateText.setText(appendedFormat.format(startDate));
                endDateText.setText(appendedFormat.format(endDate));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    private void initDateTimePickers() {
        datePickerDialog = new DatePickerDialog();
        timePickerDialog = new TimePickerDialog();

        // Both pickers start on the current date and time; the span click handlers and onDateSet
        // re-seed them from the field being edited before each show.
        datePickerDialog.initialize(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        timePickerDialog.initialize(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);

        datePickerDialog.setVibrate(true);
        // Limits the years the date picker offers to 2014 through 2028.
        datePickerDialog.setYearRange(2014, 2028);
        datePickerDialog.setCloseOnSingleTapDay(true);
        timePickerDialog.setVibrate(true);
        timePickerDialog.setCloseOnSingleTapMinute(false);

        // Both callbacks route back to this fragment, where selectEndDate decides which field
        // receives the result.
        datePickerDialog.setOnDateSetListener(this);
        timePickerDialog.setOnTimeSetListener(this);
    }

    private void initDateTexts(){
        startDateText = (TextView)this.currentView.findViewById(R.id.text_start_date);
        endDateText = (TextView)this.currentView.findViewById(R.id.text_end_date);
        startDateSpan = (LinearLayout)this.currentView.findViewById(R.id.span_start_date);
        endDateSpan = (LinearLayout)this.currentView.findViewById(R.id.span_end_date);
        startDateSpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the start field as the target before the picker opens, so the later
                // callbacks write into text_start_date.
                MainTabReview.this.selectEndDate = false;
                // The pattern has no time part; SimpleDateFormat.parse(String) stops after the
                // date and ignores the trailing time text, so a field like "05 / 03 / 2020  14 :
                // 30" seeds day 5, month index 2, year 2020.
                DateFormat appendedFormat = new SimpleDateFormat("dd / MM / yyyy");
                String dateStr = ((TextView)MainTabReview.this.currentView.findViewById(R.id.text_start_date)).getText().toString();
                try {
                    Date date = appendedFormat.parse(dateStr);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    MainTabReview.this.datePickerDialog.initialize(MainTabReview.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
                }catch (ParseException e){
                    e.printStackTrace();
                }
                MainTabReview.this.datePickerDialog.show(MainTabReview.this.getActivity().getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });

        endDateSpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the start field, but marks the end field as the target.
                MainTabReview.this.selectEndDate = true;
                DateFormat appendedFormat = new SimpleDateFormat("dd / MM / yyyy");
                String dateStr = ((TextView)MainTabReview.this.currentView.findViewById(R.id.text_end_date)).getText().toString();
                try {
                    Date date = appendedFormat.parse(dateStr);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    MainTabReview.this.datePickerDialog.initialize(MainTabReview.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
                }catch (ParseException e){
                    e.printStackTrace();
                }
                MainTabReview.this.datePickerDialog.show(MainTabReview.this.getActivity().getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });
        DateFormat appendedFormat = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
        // The default range is the last 24 hours: 86400000 ms is 24 × 60 × 60 × 1000, subtracted
        // from the current time for the start.
        startDateText.setText(appendedFormat.format(new Date(System.currentTimeMillis() - 86400000)));
        endDateText.setText(appendedFormat.format(new Date()));
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day)
    {
        // Only the date fields change here; the hour and minute from the previous pick remain
        // until onTimeSet overwrites them.
        this.calendar.set(year,month,day);
        try {
            DateFormat appendedFormat = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
            String dateStr = selectEndDate ? ((TextView) currentView.findViewById(R.id.text_end_date)).getText().toString() : ((TextView) currentView.findViewById(R.id.text_start_date)).getText().toString();
            Date date = appendedFormat.parse(dateStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Seeds the time picker with the hour and minute already shown in the target field, so
            // keeping the time only needs a confirm.
            this.timePickerDialog.initialize(this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),false, false);
        }
        catch (Exception e){

        }
        // The time picker opens even when parsing failed, with its previous initial time; the
        // empty catch above skips only the re-seeding.
        this.timePickerDialog.show(this.getActivity().getSupportFragmentManager(), TIMEPICKER_TAG);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
    {
        // Seconds and milliseconds are not reset, but the format below stops at minutes and
        // onSubmit reparses that text, so they never reach the request.
        this.calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
        this.calendar.set(Calendar.MINUTE,minute);
        DateFormat appendedFormat = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
        try{
            // Besides the text, the chosen Date is stored as the view's tag; onSubmit does not
            // read it and relies on the text instead.
            if(selectEndDate) {
                ((TextView) this.currentView.findViewById(R.id.text_end_date)).setText(appendedFormat.format(calendar.getTime()),TextView.BufferType.EDITABLE);
                ((TextView) this.currentView.findViewById(R.id.text_end_date)).setTag(calendar.getTime());
            }
            else {
                ((TextView) this.currentView.findViewById(R.id.text_start_date)).setText(appendedFormat.format(calendar.getTime()), TextView.BufferType.EDITABLE);
                ((TextView) this.currentView.findViewById(R.id.text_start_date)).setTag(calendar.getTime());
            }
        }catch (Exception e){

        }

    }

    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the submit image triggers a submit, even if this listener is attached to other
            // views.
            if (v.getId() == R.id.review_right_id) {
                MainTabReview.this.onSubmit();
            }
        }
    };
    /**
     * Checks run in this order: a device is chosen, both fields parse, start is not after end,
     * then the network state; only passing all of them opens ReviewActivity.
     */
    public void onSubmit() {

        if(TextUtils.isEmpty(mCurrentImei)){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.select_one_device);
            builder.setTitle(R.string.tips);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }

        DateFormat appendedFormat = new SimpleDateFormat("dd / MM / yyyy  HH : mm");
        String start_date_str = startDateText.getText().toString();
        String end_date_str = endDateText.getText().toString();
        try {
            final Date startDate = appendedFormat.parse(start_date_str);
            final Date endDate = appendedFormat.parse(end_date_str);
            // Equal times pass; for example start 14 : 00 and end 09 : 30 on the same day gives
            // start greater than end, so a toast is shown and nothing opens.
            if(startDate.getTime() > endDate.getTime()){
                Toast.makeText(getActivity(),R.string.str_alert_start_date_must_less_than_end_date,Toast.LENGTH_SHORT).show();
                return;
            }
            // -1: no connection, 1: wifi
            int netType = Helper.getConnectedType(getActivity());
            if(-1 == netType) {
                Toast.makeText(getActivity(),R.string.net_not_connected,Toast.LENGTH_LONG).show();
            }
            else if(1 != netType){
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The preference defaults to true, so the confirmation dialog appears until that
                // key is stored as false.
                Boolean needConfirm = prefs.getBoolean("network_confirm", true);
                if(needConfirm) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.net_not_wifi);
                    builder.setTitle(R.string.confirm);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // startDate and endDate are final so this later click can still use
                            // them; choosing No only closes the dialog.
                            presentReviewActivity(mCurrentImei, startDate, endDate);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                else {
                    presentReviewActivity(mCurrentImei, startDate, endDate);
                }
            }
            else {
                presentReviewActivity(this.mCurrentImei, startDate, endDate);
            }

        } catch (ParseException e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Wrong date format!");
            builder.setTitle("Tips");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

    }

    /**
     * Passes the imei as a string extra and both bounds as epoch milliseconds in long extras
     * "start_date" and "end_date".
     */
    private void presentReviewActivity(String imei, Date startDate, Date endDate) {
        Intent intent = new Intent(getActivity(), ReviewActivity.class);
        intent.putExtra("imei", imei);
        intent.putExtra("start_date", startDate.getTime());
        intent.putExtra("end_date", endDate.getTime());

        startActivity(intent);
    }
    /**
     * Lists cached devices as JSON objects, keeping the first object seen for each imei. Each row
     * shows the decoded config name, and the imei line is hidden.
     */
    private class DeviceSpinnerAdapter extends BaseAdapter
            implements SpinnerAdapter {

        /**
         * Wrapped as a synchronized list; iteration in add and indexOf does not hold its lock.
         */
        private List<JSONObject> mDevices = Collections
                .synchronizedList(new ArrayList<JSONObject>());

        private Context mContext;


        private DeviceSpinnerAdapter(Context context) {
            this.mContext = context;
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
        public boolean isEmpty() {
            return mDevices.size() == 0;
        }

        // Adds the device unless one with the same imei is already present
        public void add(JSONObject device) {

            // Stored entries without an "imei" key are skipped in the comparison, so they never
            // cause a new device to be dropped.
            boolean bHaveSame = false;
            for (JSONObject dev : mDevices) {
                if (dev.has("imei")) {
                    String id = dev.optString("imei");
                    if (id.equals(device.optString("imei"))) {
                        bHaveSame = true;
                        break;
                    }
                }
            }
            if (!bHaveSame)
                mDevices.add(device);
        }

        /**
         * Adds one by one through the single-device add, so repeats inside the given collection
         * are also dropped, keeping the first occurrence.
         */
        public void add(Collection<JSONObject> devices) {
            for (JSONObject device : devices) {
                add(device);
            }
        }

        /**
         * The counter advances for every entry, including ones without "imei", so the result is a
         * real adapter position; -1 means not found.
         */
        public int indexOf(String imei) {
            int i = 0;
            for (JSONObject dev : mDevices) {
                if (dev.has("imei")) {
                    String id = dev.optString("imei");
                    if (id.equals(imei)) {
                        return i;
                    }
                }
                i++;
            }
            return -1;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when given and inflates a new one only when there is none.
            if (view == null) {
                view = View.inflate(mContext, R.layout.spinner_daropdown_item,
                        null);
            }

            JSONObject device = mDevices.get(position);

            try{
                // Shows config.name URL-decoded as UTF-8, which turns '+' into a space and %XX
                // escapes into characters; "Unknown" is used when config or name is absent.
                JSONObject config = device.optJSONObject("config");
                ((TextView) view.findViewById(R.id.main_title))
                        .setText((URLDecoder.decode(config == null ? "Unknown" : config.optString("name","Unknown"),"UTF-8")));
            }
            catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }

            try{
                ((TextView) view.findViewById(R.id.sub_title))
                        .setText((URLDecoder.decode(device.optString("imei","Unknown"),"UTF-8")));
            }
            catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            // The imei line is filled but then hidden, so rows show only the device name.
            view.findViewById(R.id.sub_title).setVisibility(View.GONE);
            return view;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(mContext, R.layout.spinner_daropdown_item,
                        null);
            }

            // Same row as the drop-down, except the imei is set without URL-decoding; it is hidden
            // either way.
            JSONObject device = mDevices.get(position);
            try{
                JSONObject config = device.optJSONObject("config");
                ((TextView) view.findViewById(R.id.main_title))
                        .setText((URLDecoder.decode(config == null ? "Unknown" : config.optString("name","Unknown"),"UTF-8")));
            }
            catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }

            ((TextView) view.findViewById(R.id.sub_title))
                    .setText(device.optString("imei","Unknown"));
            view.findViewById(R.id.sub_title).setVisibility(View.GONE);
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0 and hasStableIds is false, so the spinner cannot tell rows
            // apart by id.
            return 0;
        }

        /**
         * Observers are not kept, so later list changes are not reported to the spinner;
         * initSpinner builds a fresh adapter instead.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

}
