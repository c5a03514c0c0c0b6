/*
 * Builds a report tab where the user picks a device and a date range, then opens either a trip
 * report or an alert report for them. The device spinner is filled from the objects held by
 * DataCacheManager and writes the chosen device's imei into mCurrentImei. The date spinner and a
 * shared date picker dialog write "dd / MM / yyyy" strings into the start and end text fields.
 * Both report buttons read those fields back, parse them and stretch the end to the last second of
 * its day. They then check order and connectivity and pass the imei and both times as millisecond
 * extras.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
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

/**
 * Fragment that also receives the picked date from the shared DatePickerDialog through onDateSet.
 */
public class MainTabReport extends Fragment implements
        DatePickerDialog.OnDateSetListener {
    /**
     * Created with the fragment, so it first holds the creation time and seeds the picker.
     * onDateSet later overwrites its date with each pick and leaves its time of day unchanged.
     */
    final Calendar calendar = Calendar.getInstance();
    public static final String DATEPICKER_TAG = "datepicker";
    private TextView startDateText;
    private TextView endDateText;
    private LinearLayout startDateSpan;
    private LinearLayout endDateSpan;
    private DatePickerDialog datePickerDialog;
    /**
     * Set by whichever date span was clicked last, just before the dialog opens; onDateSet reads
     * it to decide which text field gets the picked date.
     */
    private boolean selectEndDate = false;
    private Spinner deviceSpinner;
    private Spinner dateSpinner;
    /**
     * Imei of the device the reports will run for; null or empty makes both report buttons show
     * the select-one-device dialog instead.
     */
    private String mCurrentImei;

    private DeviceSpinnerAdapter mSpinnerAdapter;
    private DateSpinnerAdapter mDateSpinnerAdapter;
    /**
     * Used both to write and to parse the date fields, so any text put in them must keep this
     * exact spaced pattern or the report buttons fall into their wrong-format dialog.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd / MM / yyyy");

    /**
     * Adapter over device JSON objects that keeps at most one entry per imei and shows each entry
     * as its decoded configured name.
     */
    private class DeviceSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private List<JSONObject> mDevices = Collections.synchronizedList(new ArrayList<JSONObject>());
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
        public long getItemId(int position) {
            // Every row reports id 0, and hasStableIds below says ids are not stable, so positions
            // are the only way to tell rows apart.
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return mDevices.size() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        /**
         * A device is skipped when a listed entry has an "imei" equal to its own. optString turns
         * a missing imei on the incoming device into an empty string, so it then matches only an
         * entry whose imei is empty. Listed entries without an "imei" key never count as matches.
         */
        public void add(JSONObject device) {
            // 判断是否存在
            boolean existed = false;
            for (JSONObject jobj : mDevices) {
                if (jobj.has("imei") && jobj.optString("imei").equals(device.optString("imei"))) {
                    existed = true;
                    break;
                }
            }
            if (!existed) {
                mDevices.add(device);
            }
        }

        /**
         * Adds in the collection's order through the single-item add, so a later duplicate imei is
         * dropped and the first occurrence keeps its position.
         */
        public void add(Collection<JSONObject> devices) {
            for (JSONObject jobj : devices) {
                add(jobj);
            }
        }

        /**
         * Linear scan returning the position of the first entry whose "imei" equals the argument,
         * or -1 when none does, including when the adapter is empty.
         */
        public int indexOf(String imei) {
            int index = 0;
            for (JSONObject jobj : mDevices) {
                if (jobj.has("imei") && jobj.optString("imei").equals(imei)) {
                    return index;
                }
                index++;
            }
            return -1;
        }

        /**
         * Row text is the "name" from the device's "config" object, URL-decoded as UTF-8, with
         * "Unknown" when config or name is absent. The imei is written into the sub title, but
         * that view is then hidden.
         */
        @Override
        public View getDropDownView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(mContext, R.layout.spinner_daropdown_item, null);
            }
            JSONObject jobj = mDevices.get(position);
            try {
                JSONObject config = jobj.optJSONObject("config");
                ((TextView) view.findViewById(R.id.main_title)).setText(URLDecoder.decode(config == null ? "Unknown" : config.optString("name", "Unknown"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ((TextView) view.findViewById(R.id.sub_title)).setText(jobj.optString("imei", "Unknown"));
            view.findViewById(R.id.sub_title).setVisibility(View.GONE);
            return view;
        }

        /**
         * Renders the closed spinner exactly like a drop-down row, from the same layout and with
         * the same name fallback.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(mContext, R.layout.spinner_daropdown_item, null);
            }
            JSONObject jobj = mDevices.get(position);
            try {
                JSONObject config = jobj.optJSONObject("config");
                ((TextView) view.findViewById(R.id.main_title)).setText(URLDecoder.decode(config == null ? "Unknown" : config.optString("name", "Unknown"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ((TextView) view.findViewById(R.id.sub_title)).setText(jobj.optString("imei", "Unknown"));
            view.findViewById(R.id.sub_title).setVisibility(View.GONE);
            return view;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept in a field because the init methods, the visibility refresh and
        // onDateSet all look up children through it.
        this.currentView = inflater.inflate(R.layout.fragment_main_tab_report,
                container, false);

        // The date fields must exist before initSpinner runs, because selecting a date-spinner
        // position writes into them. The picker must exist before either date span can be clicked.
        initDateTexts();
        initDateTimePickers();
        initSpinner();

        this.currentView.findViewById(R.id.button_trip_report)
                .setOnClickListener(mTripReportClickListener);
        this.currentView.findViewById(R.id.button_alert_report)
                .setOnClickListener(mAlertReportClickListener);
        ((ImageView) this.currentView.findViewById(R.id.img_report_search))
                .setOnClickListener(searchClickListener);

        return this.currentView;
    }

    /**
     * Null until onCreateView runs; setUserVisibleHint relies on that to skip refreshing before
     * the view exists.
     */
    private View currentView;

    /**
     * Looks the imei up in DataCacheManager's list, not in the adapter, and uses that position for
     * the spinner. When no object matches, the loop ends with index equal to the size and nothing
     * changes. For example, with three cached objects and a match at the second, index stops at 1
     * and the spinner moves to position 1 with animation.
     */
    public void setSelection(String imei) {
        List<JSONObject> objects = DataCacheManager.instance().getObjects();
        int index = 0;
        // get imei device index
        for (index = 0; index < objects.size(); index++) {
            if (objects.get(index).optString("imei").equals(imei)) {
                break;
            }
        }
        if (index == objects.size())
            return;
        Log.e("TAG", String.valueOf(index));
        mCurrentImei = imei;
        deviceSpinner.setSelection(index, true);
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Started through the hosting activity with Constants.SearchImeiFromReportTab, so the
            // result is delivered to the activity's onActivityResult rather than to this fragment.
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            getActivity().startActivityForResult(intent,
                    Constants.SearchImeiFromReportTab);
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, so the view check is needed. Each visible call
        // rebuilds both spinners, resetting mCurrentImei to the first cached device and the date
        // spinner to position 0.
        if (isVisibleToUser && currentView != null) {
            // view 可见的时候执行刷新
            initSpinner();
        }
    }

    private View.OnClickListener mTripReportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty covers both no selection at all and the null left by selecting a device
            // without an imei.
            if (TextUtils.isEmpty(mCurrentImei)) {
                // shows choose one device message
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage(R.string.select_one_device);
                dialogBuilder.setTitle(R.string.tips);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
                return;
            }

            // 获取时间
            try {
                String strStartDate = startDateText.getText().toString();
                String strEndDate = endDateText.getText().toString();

                Date startDate = dateFormat.parse(strStartDate);
                Date endDate = dateFormat.parse(strEndDate);
                // Moves the end from midnight of its day to 23:59:59 by adding 86,399,000 ms, so a
                // range whose start and end show the same day covers that whole day. The product
                // still fits in an int.
                endDate = new Date(endDate.getTime() + 86399 * 1000);

                // Only a start day later than the end day fails here, since the start stays at
                // midnight and the end is pushed to its day's last second.
                if(startDate.getTime() > endDate.getTime()) {
                    Toast.makeText(getActivity(), R.string.str_alert_start_date_must_less_than_end_date, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A result of -1 from Helper.getConnectedType is treated as no network, and the
                // report is not opened.
                if (-1 == Helper.getConnectedType(getActivity())) {
                    Toast.makeText(getActivity(), R.string.net_not_connected,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                startJourneyActivity(mCurrentImei, startDate, endDate);

            } catch (ParseException e) {
                // Reached when either field does not match the "dd / MM / yyyy" pattern; nothing
                // is launched.
                e.printStackTrace();
                // shows alert dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage("Wrong date format!");
                dialogBuilder.setTitle("Tips");
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
            }

        }
    };

    /**
     * Runs the same checks in the same order as the trip report, differing only in the screen it
     * opens.
     */
    private View.OnClickListener mAlertReportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(mCurrentImei)) {
                // shows choose one device message
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage(R.string.select_one_device);
                dialogBuilder.setTitle(R.string.tips);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
                return;
            }

            // 获取时间
            try {
                String strStartDate = startDateText.getText().toString();
                String strEndDate = endDateText.getText().toString();

                Date startDate = dateFormat.parse(strStartDate);
                Date endDate = dateFormat.parse(strEndDate);
                // Same end-of-day extension as the trip report: the end day's midnight plus
                // 86,399,000 ms gives 23:59:59 of that day.
                endDate = new Date(endDate.getTime() + 86399 * 1000);

                if(startDate.getTime() > endDate.getTime()) {
                    Toast.makeText(getActivity(), R.string.str_alert_start_date_must_less_than_end_date, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (-1 == Helper.getConnectedType(getActivity())) {
                    Toast.makeText(getActivity(), R.string.net_not_connected,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                startAlertsActivity(mCurrentImei, startDate, endDate);
            } catch (ParseException e) {
                e.printStackTrace();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setMessage("Wrong date format!");
                dialogBuilder.setTitle(R.string.tips);
                dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
            }

        }
    };

    /**
     * Installs a new adapter on each call, so devices added to DataCacheManager since the last
     * call appear once the tab becomes visible again.
     */
    private void initSpinner() {

        mSpinnerAdapter = new DeviceSpinnerAdapter(getActivity());
        // 获取数据
        try {
            // A JSONException from getString when the first object has no "imei" is caught below.
            // In that case mCurrentImei keeps its previous value, while the adapter keeps the
            // devices already added.
            mSpinnerAdapter.add(DataCacheManager.instance().getObjects());
            if (DataCacheManager.instance() != null && DataCacheManager.instance().getObjects().size() > 0) {
                // The first cached object is chosen by default to match setSelection(0) below. The
                // list starts empty, so that object is always added first and sits at adapter
                // position 0.
                mCurrentImei = DataCacheManager.instance().getObjects().get(0).getString("imei");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        deviceSpinner = ((Spinner) this.currentView
                .findViewById(R.id.device_spinner));
        deviceSpinner.setAdapter(mSpinnerAdapter);
        deviceSpinner.setSelection(0, true);
        deviceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                JSONObject jobj = (JSONObject) mSpinnerAdapter.getItem(position);
                // A device without an "imei" sets the selection to null, which the report buttons
                // treat as no device chosen.
                mCurrentImei = jobj.optString("imei", null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mDateSpinnerAdapter = new DateSpinnerAdapter(getActivity());

        dateSpinner = ((Spinner) this.currentView
                .findViewById(R.id.date_spinner));
        dateSpinner.setAdapter(mDateSpinnerAdapter);
        dateSpinner.setSelection(0, true);
        dateSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Both dates come from the DateSpinnerAdapter for the chosen position and
                // overwrite whatever the picker had put in the fields.
                Date startDate = DateSpinnerAdapter.getStartDate(position);
                Date endDate = DateSpinnerAdapter.getEndDate(position);
                startDateText.setText(dateFormat.format(startDate));
                endDateText.setText(dateFormat.format(endDate));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initDateTimePickers() {
        // Opens on the date held by the shared calendar, which at this point is the fragment's
        // creation day. The same dialog is reused for both fields and re-initialized on each span
        // click.
        datePickerDialog = new DatePickerDialog();
        datePickerDialog.initialize(MainTabReport.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), false);
        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(2014, 2028);
        datePickerDialog.setCloseOnSingleTapDay(true);
        datePickerDialog.setOnDateSetListener(this);
    }

    private void initDateTexts() {
        startDateText = (TextView) this.currentView
                .findViewById(R.id.text_start_date);
        endDateText = (TextView) this.currentView
                .findViewById(R.id.text_end_date);
        startDateSpan = (LinearLayout) this.currentView
                .findViewById(R.id.span_start_date);
        endDateSpan = (LinearLayout) this.currentView
                .findViewById(R.id.span_end_date);

        startDateSpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEndDate = false;
                // 转换
                String strStartDate = startDateText.getText().toString();
                try {
                    // Opens the dialog on the date already in the field; if the text cannot be
                    // parsed, the dialog keeps whatever date it was last initialized with.
                    Date startDate = dateFormat.parse(strStartDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    datePickerDialog.initialize(MainTabReport.this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), false);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                datePickerDialog.show(getActivity()
                        .getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });

        endDateSpan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the start span, with the flag set to true so onDateSet writes into the
                // end field.
                selectEndDate = true;
                String strEndDate = endDateText.getText().toString();
                try {
                    Date endDate = dateFormat.parse(strEndDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDate);
                    datePickerDialog.initialize(MainTabReport.this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), false);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                datePickerDialog.show(getActivity()
                        .getSupportFragmentManager(), DATEPICKER_TAG);
            }
        });

        // Both fields start on today, giving a one-day range until the user changes either.
        Date now = new Date();
        startDateText.setText(dateFormat.format(now));
        endDateText.setText(dateFormat.format(now));
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year,
                          int monthOfYear, int dayOfMonth) {
        // Only year, month and day change; the calendar keeps its earlier time of day, but the
        // field shows just the day through dateFormat.
        calendar.set(year, monthOfYear, dayOfMonth);
        if (selectEndDate) {
            ((TextView) this.currentView.findViewById(R.id.text_end_date))
                    .setText(dateFormat.format(calendar.getTime()),
                            TextView.BufferType.EDITABLE);
            // The picked Date is also kept as the view's tag, but the report buttons read the
            // text, not this tag.
            this.currentView.findViewById(R.id.text_end_date).setTag(
                    calendar.getTime());
        } else {
            ((TextView) this.currentView.findViewById(R.id.text_start_date))
                    .setText(dateFormat.format(calendar.getTime()),
                            TextView.BufferType.EDITABLE);
            this.currentView.findViewById(R.id.text_start_date).setTag(
                    calendar.getTime());
        }
    }

    /**
     * Times are passed as epoch milliseconds under "start_date" and "end_date", alongside "imei";
     * startAlertsActivity uses the same keys.
     */
    private void startJourneyActivity(String imei, Date startDate, Date endDate) {
        Intent intent = new Intent(getActivity(), JourneyItemActivity.class);
        intent.putExtra("imei", imei);
        intent.putExtra("start_date", startDate.getTime());
        intent.putExtra("end_date", endDate.getTime());
        startActivity(intent);
    }

    /**
     * Sends the same extras as startJourneyActivity, to the alerts screen.
     */
    private void startAlertsActivity(String imei, Date startDate, Date endDate) {
        Intent intent = new Intent(getActivity(), AlertsItemActivity.class);
        intent.putExtra("imei", imei);
        intent.putExtra("start_date", startDate.getTime());
        intent.putExtra("end_date", endDate.getTime());
        startActivity(intent);
    }
}
