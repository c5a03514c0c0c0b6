/*
 * Shows and edits the settings of one tracked device, chosen by the "imei" intent extra. It reads
 * the device's cached JSON entry from DataCacheManager and writes changes through the OpenAPI
 * singleton. The screen swaps two layouts with setContentView. The base tab holds name, SIM, time
 * zone, fuel consumption and price, plus speed limit and mileage, which are edited through their
 * own dialogs. The APN tab's values go to the device by SMS and reach the server only after the
 * send is reported successful. Each tab keeps baseline strings that text watchers compare against
 * to enable or grey out its submit button, and values are converted between stored units and the
 * mile or gallon units set by two preference flags.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.adapter.FuelTypeAdapter;
import com.solvavia.tracker.adapter.TimeZoneAdapter;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.ProductFunctionSupport;
import com.solvavia.tracker.util.SegmentView;
import com.solvavia.tracker.util.SegmentView1;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ProgressHUD;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps both tabs' view references and shared state in fields. The view fields are rebound
 * whenever a tab's layout is inflated, so a reference kept across a tab switch points at a view
 * that is no longer shown.
 */
public class VehicleDetailsActivity extends AppCompatActivity {
    private ProgressHUD mProgressHUD;
    private ActionBar actionBar;
    private ImageView leftImageButton;
    private EditText vehicleDetailsName;
    private EditText vehicleDetailsSIM;
    private TextView vehicleDetailsSpeedLimit;
    private TextView vehicleDetailsDistance;
    private EditText vehicleDetailsUrban;
    private EditText vehicleDetailsExtraUrban;
    private EditText vehicleDetailsFuelCost;
    private Button submit_base_Btn;
    private SegmentView1 segmentView1;
    private SegmentView segmentView;
    private LinearLayout virtualFuelBox;
    private LinearLayout harewareFuelBox;
    private Spinner fuelTypeSpinner;
    private TextView vehicleDetailsSpeedUnitText;
    private TextView vehicleDetailsDistanceUnitText;
    private TextView vehicleDetailsUrbanUnitText;
    private TextView vehicleDetailsFuleCoustUnitText;
    private TextView vehicleDetailsExtraUrbanUnitText;
    /**
     * Time zone string sent as time_zone on submit. The time zone spinner's listener copies it
     * from mTimeZoneTitlesArr at the selected position.
     */
    private String timeZone;
    /**
     * Raw apn_string from the cached config, read when the APN tab opens. The text "error" or an
     * empty string means there is no stored APN. A successful APN save replaces it with the new
     * value.
     */
    private String apnString;
    /**
     * This and the next six strings are the base tab's baseline, meaning the displayed text at the
     * last load or save. initControlValue restores the fields from them after a tab switch, and
     * VehicleDetailTextChange compares the fields with them.
     */
    private String vehicleDetailsNameString;
    private String vehicleDetailsSIMString;
    private String vehicleDetailsSpeedLimitString;
    private String vehicleDetailsDistanceString;
    private String vehicleDetailsUrbanString;
    private String vehicleDetailsExtraUrbanString;
    private String vehicleDetailsFuelCostString;
    private Spinner mTimeZoneSpinner;
    /**
     * Time zone offsets as strings, indexed by spinner position, so their order and length must
     * line up with the rows TimeZoneAdapter produces. The array is assigned in initControlValue,
     * which has to run before getVehivleInfo searches it.
     */
    private String[] mTimeZoneTitlesArr;
    /**
     * Spinner position of the baseline time zone, or -1 when the stored zone matched no entry. The
     * spinner listener enables submit only while this is not -1 and differs from the current
     * position.
     */
    private int index;
    private EditText vehicleDetailsApnName;
    private EditText vehicleDetailsApnCount;
    private EditText vehicleDetailsApnPassword;
    /**
     * Baselines for the three APN fields, compared by ApnTextChange to decide whether the APN
     * submit button is enabled.
     */
    private String vehicleDetailsApnNameString;
    private String vehicleDetailsApnCountString;
    private String vehicleDetailsApnPasswordString;
    private Button submit_apn_Btn;
    /**
     * Device id from the "imei" extra. It keys every cache lookup and server call made by this
     * screen.
     */
    private String mCurrentImei;
    /**
     * Device model from the cache, passed to ProductFunctionSupport to learn which edits this
     * device supports.
     */
    private String model;
    /**
     * Consumption unit label built from the two unit flags and shown beside both consumption
     * fields.
     */
    private String unitString;
    /**
     * Miles flag from preferences. When set, speed, distance and consumption are converted with
     * Constants.mileDivKm on load and again before sending.
     */
    private boolean isMile;
    /**
     * Gallons flag from preferences. When set, fuel price and consumption are converted with
     * Constants.galDivL on load and before sending.
     */
    private boolean isGallon;
    /**
     * Last time zone position reported by the spinner. It becomes the index baseline after a
     * successful save.
     */
    private int SelectedIndex;
    /**
     * Broadcast that SmsManager fires for each sent message part. It is created in
     * registerSmsReceiver and passed to every sendTextMessage call.
     */
    private PendingIntent sentPI;
    /**
     * Registered in onStart and unregistered in onStop. It starts the APN server update when a
     * send reports success.
     */
    private BroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        // Must be read before getVehivleInfo and before any button is pressed, because every cache
        // lookup and request uses it.
        mCurrentImei = getIntent().getStringExtra("imei");
        // Preferences are read before initControlValue, because the unit labels set there depend
        // on isMile, isGallon and unitString.
        getConfigFromPreferences();
        initControlValue();
        // Runs after initControlValue because it scans mTimeZoneTitlesArr, which is only created
        // there.
        getVehivleInfo();
    }

    /**
     * Reads the two unit flags, both false by default, and picks the consumption label from their
     * four combinations, so unitString is always set. For example, miles off and gallons on gives
     * "(KPG)", and both on gives "(MPG)".
     */
    private void getConfigFromPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        isMile = sp.getBoolean("mMileORKm", false);
        isGallon = sp.getBoolean("galionLitre", false);

        if (!isMile && !isGallon) {
            unitString = "(KPL)";
        } else if (!isMile && isGallon) {
            unitString = "(KPG)";
        } else if (isMile && !isGallon) {
            unitString = "(MPL)";
        } else if (isMile && isGallon) {
            unitString = "(MPG)";
        }
    }

    /**
     * Inflates the base tab and rebinds every base-tab view field. It runs from onCreate and again
     * on each switch back from the APN tab. It only wires the speed and distance label clicks;
     * initControlValue sets up the rest.
     */
    public void initLayout() {
        initActionBar();
        // The content view is set after the action bar setup, and every findViewById below depends
        // on this layout being current.
        setContentView(R.layout.activity_vehicle_details);
        mTimeZoneSpinner = (Spinner) findViewById(R.id.spinner_time_zone);
        fuelTypeSpinner = (Spinner) findViewById(R.id.spanner_fuel_type);
        vehicleDetailsName = (EditText) findViewById(R.id.vehicleDetails_name_id);
        vehicleDetailsSIM = (EditText) findViewById(R.id.vehicleDetails_sim_id);
        vehicleDetailsSpeedLimit = (TextView) findViewById(R.id.vehicleDetails_speedLimit_id);
        vehicleDetailsDistance = (TextView) findViewById(R.id.vehicleDetails_Distance_id);
        vehicleDetailsUrban = (EditText) findViewById(R.id.vehicleDetails_Urban_id);
        vehicleDetailsExtraUrban = (EditText) findViewById(R.id.vehicleDetails_ExtraUrban_id);
        vehicleDetailsFuelCost = (EditText) findViewById(R.id.vehicleDetails_FuelCost_id);
        submit_base_Btn = (Button) findViewById(R.id.submit_base_button);
        segmentView1 = (SegmentView1) findViewById(R.id.apn_segmentView1_id);
        virtualFuelBox = (LinearLayout) findViewById(R.id.virtual_fuel_box);
        harewareFuelBox = (LinearLayout) findViewById(R.id.hareware_fuel_box);
        vehicleDetailsSpeedUnitText = (TextView) findViewById(R.id.vehicleDetails_speedLimitUnit_id);
        vehicleDetailsDistanceUnitText = (TextView) findViewById(R.id.vehicleDetails_DistanceUnit_id);
        vehicleDetailsUrbanUnitText = (TextView) findViewById(R.id.vehicleDetails_UrbanUnit_id);
        vehicleDetailsFuleCoustUnitText = (TextView) findViewById(R.id.vehicleDetails_FuleCoustUnit_id);
        vehicleDetailsExtraUrbanUnitText = (TextView) findViewById(R.id.vehicleDetails_ExtraUrbanUnit_id);
        // Both labels open dialogs instead of being edited in place, since their values are saved
        // through their own server calls.
        vehicleDetailsSpeedLimit.setOnClickListener(speedLimitOnClickListener);
        vehicleDetailsDistance.setOnClickListener(distanceTextViewOnClickListener);

    }

    /**
     * Replaces the action bar content with the edit_vehicle_bar layout. Its back image finishes
     * the activity through myOnClickListener.
     */
    private void initActionBar() {
        actionBar = getSupportActionBar();
        View titleView = getLayoutInflater().inflate(R.layout.edit_vehicle_bar, null);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(titleView);

        leftImageButton = (ImageView) findViewById(R.id.edit_vehicle_bar_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);
    }

    /**
     * Fills the base tab from the current state: unit labels, adapters, listeners and the baseline
     * texts. On the first call from onCreate the baselines are still null, which a TextView shows
     * as empty text, and getVehivleInfo fills the fields right after.
     */
    private void initControlValue() {
        // Tapping the hardware fuel box opens the fuel settings screen for this device.
        harewareFuelBox.setOnClickListener(harewareFuelBoxClick);
        // Attached before the texts below are set, so restored SIM text also passes through
        // stringFilter.
        vehicleDetailsSIM.addTextChangedListener(vehicleDetailsSimTextChangeListener);

        if (!isMile) {
            vehicleDetailsSpeedUnitText.setText(R.string.km1);
            vehicleDetailsDistanceUnitText.setText(R.string.km1);
        } else {
            vehicleDetailsSpeedUnitText.setText(R.string.mile1);
            vehicleDetailsDistanceUnitText.setText(R.string.mile1);
        }

        // The price label follows only the volume unit. Both consumption labels use unitString
        // instead.
        if (isGallon) {
            vehicleDetailsFuleCoustUnitText.setText("(/Gal)");
        } else {
            vehicleDetailsFuleCoustUnitText.setText("(/L)");
        }

        vehicleDetailsUrbanUnitText.setText(unitString);
        vehicleDetailsExtraUrbanUnitText.setText(unitString);

        // A new adapter is set on every call because initLayout recreates the spinner on every
        // switch back to this tab.
        mTimeZoneSpinner.setAdapter(new TimeZoneAdapter(VehicleDetailsActivity.this));
        mTimeZoneSpinner.setOnItemSelectedListener(timeZoneItemSelectedListener);
        // Uses the zone index that getVehivleInfo matched, or the last saved one, so the base tab
        // keeps its zone after the APN tab. On the first call index is still 0.
        mTimeZoneSpinner.setSelection(index, true);

        // The fuel type spinner's starting selection is not set here. It comes from
        // initFuelTypeSpinnerSelected, which getVehivleInfo calls.
        fuelTypeSpinner.setAdapter(new FuelTypeAdapter(VehicleDetailsActivity.this));
        fuelTypeSpinner.setOnItemSelectedListener(fuelTypeItemSelectedListener);

        // The baseline texts are restored before myChangedListener attaches the comparison
        // watchers, so restoring them does not enable submit.
        vehicleDetailsName.setText(vehicleDetailsNameString);
        vehicleDetailsSIM.setText(vehicleDetailsSIMString);
        vehicleDetailsSpeedLimit.setText(vehicleDetailsSpeedLimitString);
        vehicleDetailsDistance.setText(vehicleDetailsDistanceString);
        vehicleDetailsUrban.setText(vehicleDetailsUrbanString);
        vehicleDetailsExtraUrban.setText(vehicleDetailsExtraUrbanString);
        vehicleDetailsFuelCost.setText(vehicleDetailsFuelCostString);
        // Position 0 rebuilds the base layout, refills it and reattaches the watchers. Any other
        // position switches to the APN layout.
        segmentView1.setOnSegmentViewClickListener(new SegmentView1.onSegmentViewClickListener() {
            @Override
            public void onSegmentViewClick(View v, int position) {
                if (position == 0) {
                    initLayout();
                    initControlValue();
                    myChangedListener();
                } else {
                    vehicleDetailsAPN();
                }
            }
        });

        // Guards run in order: demo account, device permission, then network. If any guard fails,
        // the handler returns without sending a request.
        submit_base_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkIsDemoAccount(VehicleDetailsActivity.this)) {
                    return;
                }
                if (!DataCacheManager.instance().hasPermission(mCurrentImei)) {
                    Toast.makeText(VehicleDetailsActivity.this, R.string.str_have_no_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Utils.checkNetworkStatus(VehicleDetailsActivity.this, true)) {
                    return;
                }

                doUpdateVehicleConfig();
            }
        });
        mTimeZoneTitlesArr = new String[]{"1", "2", "3", "3.5", "4", "4.5", "5", "5.5", "5.75", "6", "6.5", "7", "8", "9", "9.5", "10", "11", "11.5", "12", "0", "-12", "-11", "-10.5", "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3.5", "-3", "-2", "-1"};
        // Reset to "0" on every call. The spinner's listener overwrites it with the entry at the
        // selected position when a selection is reported.
        timeZone = "0";
    }

    /**
     * Loads the cached entry, converts each value to the display units, writes it to the fields
     * and records it as the baseline. It then finds the stored time zone and attaches the change
     * watchers. The entry must hold config and status objects, because both are used without a
     * null check.
     */
    public void getVehivleInfo() {
        JSONObject obj = DataCacheManager.instance().getByImei(mCurrentImei);
        JSONObject config = obj.optJSONObject("config");
        JSONObject status = obj.optJSONObject("status");
        model = obj.optString("model");

        // Starts the fuel type lookup, which may finish later through a server callback, after the
        // rest of the form is filled.
        initFuelTypeSpinnerSelected(model, config.optInt("ext_fuel_sensor"));

        // Names are stored URL-encoded in UTF-8; the field shows and compares the plain name.
        String name = URLDecoder.decode(config.optString("name"));
        vehicleDetailsName.setText(name);
        vehicleDetailsSIM.setText(config.optString("sim"));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean mMileORKm;
        Boolean mGallonOrLetrre;
        mMileORKm = sp.getBoolean("mMileORKm", false);
        mGallonOrLetrre = sp.getBoolean("galionLitre", false);

        // Speed is shown rounded to a whole number. With miles off, a max_speed of 100 shows as
        // "100". With miles on, 100 is divided by Constants.mileDivKm and then rounded.
        int maxSpeedKmh = config.optInt("max_speed");
        DecimalFormat decimalFormat = new DecimalFormat("0");
        double maxSpeed = mMileORKm ? (maxSpeedKmh / Constants.mileDivKm) : maxSpeedKmh;
        String maxSpeedStr = decimalFormat.format(maxSpeed);
        vehicleDetailsSpeedLimit.setText(maxSpeedStr);

        decimalFormat = new DecimalFormat("0.000");
        // Mileage is divided by 1000 first, so 123456 shows as "123.456" with miles off. A missing
        // mileage value gives NaN.
        double dis = status.optDouble("mileage") / 1000.0f;
        dis = mMileORKm ? (dis / Constants.mileDivKm) : dis;
        String disStr = decimalFormat.format(dis);
        vehicleDetailsDistance.setText(disStr);

        // Consumption is converted for distance first and then for volume, with three decimals.
        // doUpdateVehicleConfig undoes the two steps in reverse order.
        double minFuelConsume = config.optDouble("min_fuel_consume");
        double maxFuelConsume = config.optDouble("max_fuel_consume");
        if (mMileORKm) {
            minFuelConsume /= Constants.mileDivKm;
        }
        if (mMileORKm) {
            maxFuelConsume /= Constants.mileDivKm;
        }
        double fuelPrice = config.optDouble("fuel_price");
        // These formatted strings become the baselines. A field retyped as "7.5" therefore differs
        // from a baseline of "7.500" and counts as a change.
        String minFuelConsumeStr = decimalFormat.format(mGallonOrLetrre ? minFuelConsume * Constants.galDivL : minFuelConsume);
        String maxFuelConsumeStr = decimalFormat.format(mGallonOrLetrre ? maxFuelConsume * Constants.galDivL : maxFuelConsume);
        String fuelPriceStr = decimalFormat.format(mGallonOrLetrre ? fuelPrice * Constants.galDivL : fuelPrice);
        vehicleDetailsFuelCost.setText(fuelPriceStr);
        vehicleDetailsUrban.setText(minFuelConsumeStr);
        vehicleDetailsExtraUrban.setText(maxFuelConsumeStr);

        apnString = config.optString("apn_string");
        // The baselines hold exactly the strings written to the fields, so an untouched form
        // compares as unchanged.
        vehicleDetailsNameString = name;
        vehicleDetailsSIMString = config.optString("sim");
        vehicleDetailsSpeedLimitString = maxSpeedStr;
        vehicleDetailsFuelCostString = fuelPriceStr;
        vehicleDetailsDistanceString = disStr;
        vehicleDetailsUrbanString = minFuelConsumeStr;
        vehicleDetailsExtraUrbanString = maxFuelConsumeStr;

        String tzStr = config.optString("time_zone");
        // Stays -1 when no entry equals the stored string, which keeps the spinner listener from
        // enabling submit. A match also moves the spinner to that entry.
        index = -1;
        for (int i = 0; i < mTimeZoneTitlesArr.length; i++) {
            if (tzStr.equals(mTimeZoneTitlesArr[i])) {
                mTimeZoneSpinner.setSelection(i, true);
                index = i;
                break;
            }
        }
        // Attached last, after every setText call above, so loading the values does not enable
        // submit.
        myChangedListener();
    }

    /**
     * Swaps in the APN layout and fills its three fields from apnString, setting their baselines.
     * It then wires the submit button, the change watcher and the tab switcher. Each call
     * re-inflates the layout and rebinds the APN view fields.
     */
    public void vehicleDetailsAPN() {
        setContentView(R.layout.apn_setting);
        vehicleDetailsApnName = (EditText) findViewById(R.id.vehicleDetails_apnName_id);
        vehicleDetailsApnCount = (EditText) findViewById(R.id.vehicleDetails_apnCount_id);
        vehicleDetailsApnPassword = (EditText) findViewById(R.id.vehicleDetails_apnPassword_id);
        submit_apn_Btn = (Button) findViewById(R.id.submit_apn_button);
        segmentView = (SegmentView) findViewById(R.id.apn_segmentView_id);

        // A stored value is split on commas, and the last character of the third part is dropped.
        // For example, "net,user,pw#" gives "net", "user" and "pw". The value needs at least three
        // comma-separated parts.
        if (!apnString.equals("error") && apnString.length() > 0 && apnString != null) {

            String[] apnStringArr = apnString.split(",");
            vehicleDetailsApnName.setText(apnStringArr[0]);
            vehicleDetailsApnCount.setText(apnStringArr[1]);
            vehicleDetailsApnPassword.setText(apnStringArr[2].substring(0, apnStringArr[2].length() - 1));

            vehicleDetailsApnNameString = apnStringArr[0];
            vehicleDetailsApnCountString = apnStringArr[1];
            vehicleDetailsApnPasswordString = apnStringArr[2].substring(0, apnStringArr[2].length() - 1);
        } else {
            // With no stored APN, the baselines are whatever the freshly inflated fields contain,
            // so submit turns on once any of them is edited.
            vehicleDetailsApnNameString = vehicleDetailsApnName.getText().toString();
            vehicleDetailsApnCountString = vehicleDetailsApnCount.getText().toString();
            vehicleDetailsApnPasswordString = vehicleDetailsApnPassword.getText().toString();
        }

        // Uses the same three guards as the base submit button before asking for confirmation.
        submit_apn_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkIsDemoAccount(VehicleDetailsActivity.this)) {
                    return;
                }
                if (!DataCacheManager.instance().hasPermission(mCurrentImei)) {
                    Toast.makeText(VehicleDetailsActivity.this, R.string.str_have_no_permission, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!Utils.checkNetworkStatus(VehicleDetailsActivity.this, true)) {
                    return;
                }

                // The SMS text is built from the fields' current contents. It is sent to the SIM
                // baseline, which is the number last loaded or saved, not an unsaved SIM edit.
                final String sendapnstring = String.format("APN,0000,%s,%s,%s#", vehicleDetailsApnName.getText().toString(), vehicleDetailsApnCount.getText().toString(), vehicleDetailsApnPassword.getText().toString());
                AlertDialog.Builder builder = new AlertDialog.Builder(VehicleDetailsActivity.this);
                builder.setMessage(R.string.sure_send_sms_validate);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // This step only sends the SMS. The server is updated later, when the
                        // receiver gets a successful send result and calls doUpdateAPNConfig.
                        SendSMS(vehicleDetailsSIMString, sendapnstring);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog aad = builder.create();
                aad.show();
            }
        });
        // One watcher is shared by all three fields because it checks all of them on any change.
        ApnTextChange apnTextWatcher = new ApnTextChange();
        vehicleDetailsApnName.addTextChangedListener(apnTextWatcher);
        vehicleDetailsApnCount.addTextChangedListener(apnTextWatcher);
        vehicleDetailsApnPassword.addTextChangedListener(apnTextWatcher);

        // Same tab switching as on the base tab. Position 0 rebuilds and refills the base layout.
        segmentView.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
            @Override
            public void onSegmentViewClick(View v, int position) {
                if (position == 0) {
                    initLayout();
                    initControlValue();
                    myChangedListener();
                } else {
                    vehicleDetailsAPN();
                }
            }
        });
    }

    // Keeps only an optional leading '+' followed by digits
    private String stringFilter(String str) throws PatternSyntaxException {
        String regEx = "\\+?[0-9]*";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        // find() starts at the first position where the pattern fits, and because the pattern can
        // match nothing, that is position 0. So "+86 138" gives "+86", "12a3" gives "12", and
        // "a12" gives an empty string.
        m.find();
        try {
            // group() is read only after find(), and any failure there yields an empty string.
            return m.group().replaceAll(" ", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the base fields, converts consumption and price back to stored units, and sends name,
     * SIM, time zone, consumption and price in one config update. The HUD is shown first and
     * hidden once a response arrives. A field that cannot be parsed as a number stops the method
     * before any request is sent.
     */
    public void doUpdateVehicleConfig() {
        try {
            showProgressHUD(true);
            String minFuelConsumeStr = vehicleDetailsUrban.getText().toString();
            // Empty consumption counts as 0. The parse uses the default locale's symbols and keeps
            // decimals, so "12.5" parses to 12.5 where '.' is the decimal separator.
            minFuelConsumeStr = minFuelConsumeStr.trim().equals("") ? "0" : minFuelConsumeStr;
            float minFuelConsume = new DecimalFormat("0").parse(minFuelConsumeStr).floatValue();
            String maxFuelConsumeStr = vehicleDetailsExtraUrban.getText().toString();
            maxFuelConsumeStr = maxFuelConsumeStr.trim().equals("") ? "0" : maxFuelConsumeStr;
            float maxFuelConsume = new DecimalFormat("0").parse(maxFuelConsumeStr).floatValue();

            // Reverses the load conversion: divide by Constants.galDivL for gallons, then multiply
            // by Constants.mileDivKm for miles.
            double minFuelConsumeValue = isGallon ? minFuelConsume / Constants.galDivL : minFuelConsume;
            double maxFuelConsumeValue = isGallon ? maxFuelConsume / Constants.galDivL : maxFuelConsume;

            // Locale.ENGLISH keeps '.' as the decimal point whatever the device locale, so 12.5 is
            // sent as "12.50000000".
            final String minFuelConsumeToServer = String.format(Locale.ENGLISH, "%.8f", isMile ? (minFuelConsumeValue * Constants.mileDivKm) : minFuelConsumeValue);
            final String maxFuelConsumeToServer = String.format(Locale.ENGLISH, "%.8f", isMile ? (maxFuelConsumeValue * Constants.mileDivKm) : maxFuelConsumeValue);

            double fuelCost = 0.0f;
            vehicleDetailsFuelCostString = vehicleDetailsFuelCost.getText().toString();
            // An empty price is sent as 0. Otherwise the text is parsed the same way as
            // consumption, then divided by Constants.galDivL for gallons.
            if (vehicleDetailsFuelCostString.trim().length() > 0) {
                fuelCost = new DecimalFormat("0").parse(vehicleDetailsFuelCostString).doubleValue();
            }
            fuelCost = isGallon ? fuelCost / Constants.galDivL : fuelCost;
            final double finalFuelCost = fuelCost;

            // Captured as finals so both the first attempt and the retry send identical values and
            // update the cache with them.
            final String name = vehicleDetailsName.getText().toString();
            final HashMap<String, String> params = new HashMap<>();
            params.put("name", name);
            params.put("sim", vehicleDetailsSIM.getText().toString());
            // timeZone is whatever entry the spinner last reported, so it is sent even when only
            // text fields changed.
            params.put("time_zone", timeZone);
            params.put("min_fuel_consume", minFuelConsumeToServer);
            params.put("max_fuel_consume", maxFuelConsumeToServer);
            params.put("fuel_price", String.format(Locale.ENGLISH, "%.8f", finalFuelCost));

            OpenAPI.instance().updateDeviceConfig(mCurrentImei, params, new OpenAPI.Callback() {
                @Override
                public void callback(OpenAPI.Callback.StatusCode status, String response) {
                    // On OK status the response code decides the outcome. Any other status leads
                    // to one login and one retry with the same params.
                    if (status == OpenAPI.Callback.StatusCode.OK) {
                        showProgressHUD(false);
                        try {
                            JSONObject j = new JSONObject(response);
                            if (j.optInt("code") == 0) {
                                // Only code 0 updates the baselines and the cache. A JSON error is
                                // only logged, and the HUD has already been hidden at that point.
                                updateVehicleConfigSuccess(name, timeZone, minFuelConsumeToServer, maxFuelConsumeToServer, finalFuelCost);
                                Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(VehicleDetailsActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        OpenAPI.instance().login(VehicleDetailsActivity.this, new OpenAPI.Callback() {
                            @Override
                            public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                if (status == OpenAPI.Callback.StatusCode.OK) {
                                    // The retry reuses the same params map and hides the HUD
                                    // before looking at its result. A non-OK retry shows the
                                    // failure message.
                                    OpenAPI.instance().updateDeviceConfig(mCurrentImei, params, new OpenAPI.Callback() {
                                        @Override
                                        public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                            showProgressHUD(false);
                                            if (status == OpenAPI.Callback.StatusCode.OK) {
                                                try {
                                                    JSONObject j = new JSONObject(response);
                                                    if (j.optInt("code") == 0) {
                                                        updateVehicleConfigSuccess(name, timeZone, minFuelConsumeToServer, maxFuelConsumeToServer, finalFuelCost);
                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                Toast.makeText(VehicleDetailsActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    // A failed login ends the attempt. The HUD is hidden here
                                    // because no retry will hide it.
                                    showProgressHUD(false);
                                    Toast.makeText(VehicleDetailsActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
            showProgressHUD(false);
            Toast.makeText(VehicleDetailsActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the saved state the new baseline: it greys out submit, copies all field texts into the
     * baselines, moves index to the current spinner position and writes the sent values into the
     * cached config. The name is URL-encoded to match the decoding in getVehivleInfo. Consumption
     * is stored as the sent strings, and the price is formatted the same way it was sent.
     */
    private void updateVehicleConfigSuccess(String name, String timeZone, String minFuelConsume, String maxFuelConsume, double fuelCost) throws JSONException {
        submit_base_Btn.setEnabled(false);
        submit_base_Btn.setBackgroundColor(Color.parseColor("#ffc7cdd1"));
        vehicleDetailsNameString = vehicleDetailsName.getText().toString();
        vehicleDetailsSIMString = vehicleDetailsSIM.getText().toString();
        vehicleDetailsSpeedLimitString = vehicleDetailsSpeedLimit.getText().toString();
        vehicleDetailsFuelCostString = vehicleDetailsFuelCost.getText().toString();
        vehicleDetailsDistanceString = vehicleDetailsDistance.getText().toString();
        vehicleDetailsUrbanString = vehicleDetailsUrban.getText().toString();
        vehicleDetailsExtraUrbanString = vehicleDetailsExtraUrban.getText().toString();

        // Later spinner selections are compared against the zone just saved, not the one first
        // loaded.
        index = SelectedIndex;

        // The cached config is changed in place, so later reads of this device's entry see the
        // saved values.
        JSONObject obj = DataCacheManager.instance().getByImei(mCurrentImei);
        JSONObject config = obj.optJSONObject("config");
        config.put("time_zone", timeZone);
        config.put("name", URLEncoder.encode(name));
        config.put("sim", vehicleDetailsSIM.getText().toString());
        config.put("min_fuel_consume", minFuelConsume);
        config.put("max_fuel_consume", maxFuelConsume);
        config.put("fuel_price", String.format(Locale.ENGLISH, "%.8f", fuelCost));
    }

    /**
     * Runs when the APN SMS was sent: stores the APN in the device config, on the server and in the
     * cache, makes it the new baseline and closes the HUD that SendSMS showed.
     */
    public void doUpdateAPNConfig() {
        // Same three-part form that vehicleDetailsAPN splits on load, without the command prefix
        // used in the SMS.
        final String apn = String.format("%s,%s,%s#", vehicleDetailsApnName.getText().toString(), vehicleDetailsApnCount.getText().toString(), vehicleDetailsApnPassword.getText().toString());
        HashMap<String, String> params = new HashMap<>();
        params.put("apn_string", apn);
        OpenAPI.instance().updateDeviceConfig(mCurrentImei, params, new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode code, String response) {
                showProgressHUD(false);
                try {
                    // optInt defaults to -1, so a response without a code counts as a failure. A
                    // non-OK status gets no login retry here.
                    if (code != StatusCode.OK || new JSONObject(response).optInt("code", -1) != 0) {
                        Toast.makeText(VehicleDetailsActivity.this, R.string.modify_failer, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The baselines and apnString follow the fields, so reopening the tab shows
                    // the saved values and keeps submit disabled.
                    apnString = apn;
                    vehicleDetailsApnNameString = vehicleDetailsApnName.getText().toString();
                    vehicleDetailsApnCountString = vehicleDetailsApnCount.getText().toString();
                    vehicleDetailsApnPasswordString = vehicleDetailsApnPassword.getText().toString();
                    submit_apn_Btn.setEnabled(false);
                    submit_apn_Btn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                    // Keeps the cached config in step, so later reads of the cache see the new
                    // APN.
                    DataCacheManager.instance().getByImei(mCurrentImei).optJSONObject("config").put("apn_string", apn);
                    Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Splits the payload into SMS-sized parts and sends each one with sentPI, so the receiver gets
     * one broadcast per part. The HUD shown here is hidden in doUpdateAPNConfig's callback.
     */
    public void SendSMS(String number, String payload) {
        SmsManager smsManager = SmsManager.getDefault();
        List<String> messages = smsManager.divideMessage(payload);
        for (String msg : messages) {
            smsManager.sendTextMessage(number, null, msg, sentPI, null);
        }
        showProgressHUD(true);
    }

    private void registerSmsReceiver() {
        // The action string on this intent must equal the filter's action below, or the send
        // result never reaches the receiver.
        sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SENT_SMS_ACTION"), 0);
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final int RESULT_OK = -1;
                // The local constant equals Activity.RESULT_OK, the code SmsManager reports for a
                // successful send. Other result codes are ignored.
                if (getResultCode() == RESULT_OK) {
                    doUpdateAPNConfig();
                }
            }
        };
        registerReceiver(smsReceiver, new IntentFilter("SENT_SMS_ACTION"));
    }

    @Override
    protected void onStart() {
        // Registered before super.onStart and removed in onStop, so a send result that arrives
        // while the activity is stopped is not handled.
        registerSmsReceiver();
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(smsReceiver);
        super.onStop();
    }

    /**
     * Keeps at most one HUD. A show request is ignored while one exists, and hiding clears the
     * reference, so repeated hides do nothing.
     */
    private void showProgressHUD(boolean isShow) {
        if (isShow) {
            if (mProgressHUD == null) {
                mProgressHUD = ProgressHUD.show(this, "", true, false, null);
            }
        } else {
            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
            }
            mProgressHUD = null;
        }
    }

    /**
     * Public so the action bar's back image can use it. Only that view id finishes the activity.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.edit_vehicle_bar_left_id) {
                finish();
            }
        }
    };

    private AdapterView.OnItemSelectedListener timeZoneItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mTimeZoneTitlesArr directly, which is why the array must match
            // the adapter's rows.
            timeZone = mTimeZoneTitlesArr[position];
            SelectedIndex = position;
            // Submit is enabled only for a real change against a known baseline. This listener
            // never greys it out.
            if (index != SelectedIndex && index != -1) {
                submit_base_Btn.setEnabled(true);
                submit_base_Btn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Position 0 shows virtualFuelBox with its editable consumption fields. Any other position
     * shows harewareFuelBox, which opens the fuel settings screen when tapped.
     */
    private AdapterView.OnItemSelectedListener fuelTypeItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                virtualFuelBox.setVisibility(View.VISIBLE);
                harewareFuelBox.setVisibility(View.GONE);
            } else {
                virtualFuelBox.setVisibility(View.GONE);
                harewareFuelBox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Mileage calibration, behind the same three guards as the submit button. Models that
     * ProductFunctionSupport marks as supporting it must first pass checkPwd, and the verified
     * password is used. Other models skip the prompt and send a fixed password. After that, both
     * branches run the same dialog and request.
     */
    private View.OnClickListener distanceTextViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.checkIsDemoAccount(VehicleDetailsActivity.this)) {
                return;
            }
            if (!DataCacheManager.instance().hasPermission(mCurrentImei)) {
                Toast.makeText(VehicleDetailsActivity.this, R.string.str_have_no_permission, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Utils.checkNetworkStatus(VehicleDetailsActivity.this, true)) {
                return;
            }

            if (ProductFunctionSupport.getInstance().isSupportMileageCalibration(model)) {
                checkPwd(new Callback() {
                    @Override
                    public void checkPwdOk(final String password) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(VehicleDetailsActivity.this);
                        builder.setTitle(R.string.str_mileage_calibration);

                        final EditText input = new EditText(VehicleDetailsActivity.this);
                        // The dialog starts with the displayed distance, in display units.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        input.setText(vehicleDetailsDistance.getText());
                        builder.setView(input);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String value = input.getText().toString();
                                // An empty entry closes the dialog without sending anything.
                                if (!TextUtils.isEmpty(value)) {
                                    showProgressHUD(true);

                                    // Miles are converted to the stored unit before sending.
                                    // Kilometre input is sent as typed, so "120" stays "120".
                                    value = isMile ? String.valueOf(Float.valueOf(value) * Constants.mileDivKm) : value;
                                    final String valueToServer = value;

                                    OpenAPI.instance().updateMileage(mCurrentImei, password, value.trim(), new OpenAPI.Callback() {
                                        @Override
                                        public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                            if (status == OpenAPI.Callback.StatusCode.OK) {
                                                showProgressHUD(false);
                                                try {
                                                    JSONObject j = new JSONObject(response);
                                                    if (j.optInt("code") == 0) {
                                                        // The cache gets metres, the label the value typed.
                                                        DataCacheManager.instance().getByImei(mCurrentImei).optJSONObject("status").put("mileage", (long) (Double.valueOf(valueToServer.trim()) * 1000));
                                                        vehicleDetailsDistance.setText(input.getText().toString().trim());
                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        // Code -2 shows the password-mismatch message, and
                                                        // any other non-zero code shows the timeout message.
                                                        if (j.optInt("code") == -2) {
                                                            Toast.makeText(VehicleDetailsActivity.this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // One login and a single retry with the converted
                                                // value. A failed login or failed retry hides the
                                                // HUD and shows the timeout message.
                                                OpenAPI.instance().login(VehicleDetailsActivity.this, new OpenAPI.Callback() {
                                                    @Override
                                                    public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                                        if (status == OpenAPI.Callback.StatusCode.OK) {
                                                            OpenAPI.instance().updateMileage(mCurrentImei, password, valueToServer.trim(), new OpenAPI.Callback() {
                                                                @Override
                                                                public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                                                    showProgressHUD(false);
                                                                    if (status == OpenAPI.Callback.StatusCode.OK) {
                                                                        try {
                                                                            JSONObject j = new JSONObject(response);
                                                                            if (j.optInt("code") == 0) {
                                                                                DataCacheManager.instance().getByImei(mCurrentImei).optJSONObject("status").put("mileage", (long) (Double.valueOf(valueToServer.trim()) * 1000));
                                                                                vehicleDetailsDistance.setText(input.getText().toString().trim());
                                                                                Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                                            } else {
                                                                                if (j.optInt("code") == -2) {
                                                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
                                                                                } else {
                                                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                                                }
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    } else {
                                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            showProgressHUD(false);
                                                            Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                });
            } else {
                // Same input dialog and request flow as above, without the password prompt.
                AlertDialog.Builder builder = new AlertDialog.Builder(VehicleDetailsActivity.this);
                builder.setTitle(R.string.str_mileage_calibration);

                final EditText input = new EditText(VehicleDetailsActivity.this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setText(vehicleDetailsDistance.getText());
                builder.setView(input);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();
                        if (!TextUtils.isEmpty(value)) {
                            showProgressHUD(true);
                            value = isMile ? String.valueOf(Float.valueOf(value) * Constants.mileDivKm) : value;
                            final String valueToServer = value;

                            OpenAPI.instance().updateMileage(mCurrentImei, "123456", value.trim(), new OpenAPI.Callback() {
                                @Override
                                public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                    if (status == OpenAPI.Callback.StatusCode.OK) {
                                        showProgressHUD(false);
                                        try {
                                            JSONObject j = new JSONObject(response);
                                            if (j.optInt("code") == 0) {
                                                // The cache gets metres, so 120 typed in kilometre
                                                // mode is stored as 120000, while the label keeps
                                                // the typed text.
                                                DataCacheManager.instance().getByImei(mCurrentImei).optJSONObject("status").put("mileage", (long) (Double.valueOf(valueToServer.trim()) * 1000));
                                                vehicleDetailsDistance.setText(input.getText().toString().trim());
                                                Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                            } else {
                                                if (j.optInt("code") == -2) {
                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // The same single login-and-retry used on the other server
                                        // calls, again with the fixed password.
                                        OpenAPI.instance().login(VehicleDetailsActivity.this, new OpenAPI.Callback() {
                                            @Override
                                            public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                                if (status == OpenAPI.Callback.StatusCode.OK) {
                                                    OpenAPI.instance().updateMileage(mCurrentImei, "123456", valueToServer.trim(), new OpenAPI.Callback() {
                                                        @Override
                                                        public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                                            showProgressHUD(false);
                                                            if (status == OpenAPI.Callback.StatusCode.OK) {
                                                                try {
                                                                    JSONObject j = new JSONObject(response);
                                                                    if (j.optInt("code") == 0) {
                                                                        DataCacheManager.instance().getByImei(mCurrentImei).optJSONObject("status").put("mileage", (long) (Double.valueOf(valueToServer.trim()) * 1000));
                                                                        vehicleDetailsDistance.setText(input.getText().toString().trim());
                                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        if (j.optInt("code") == -2) {
                                                                            Toast.makeText(VehicleDetailsActivity.this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
                                                                        } else {
                                                                            Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else {
                                                                Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    showProgressHUD(false);
                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Keeps the SIM field to what stringFilter allows while the user types.
     */
    private TextWatcher vehicleDetailsSimTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field directly instead of the Editable argument, which holds the same
            // text.
            String editable = vehicleDetailsSIM.getText().toString();
            String str = stringFilter(editable);
            // The equality check ends the chain: setText calls this watcher again, and that second
            // pass sees an unchanged string.
            if (!editable.equals(str)) {
                vehicleDetailsSIM.setText(str);
                // Moves the cursor to the end so typing continues after the filtered text.
                vehicleDetailsSIM.setSelection(str.length());
            }
        }
    };

    /**
     * Opens DeviceFuelSettingActivity with the device id in the "curImei" extra.
     */
    private View.OnClickListener harewareFuelBoxClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(VehicleDetailsActivity.this, DeviceFuelSettingActivity.class);
            intent.putExtra("curImei", mCurrentImei);
            startActivity(intent);
        }
    };

    /**
     * Verifies the device password with the server before a protected edit. It refuses when the
     * cached online status is neither "1" nor "true", asks for the password, and calls back with
     * the trimmed password only on code 0. An empty password closes the dialog without a request.
     */
    private void checkPwd(final Callback callback) {
        String onlineStatus = DataCacheManager.instance().getByImei(mCurrentImei).optJSONObject("status").optString("online");
        boolean isOnline = onlineStatus.equals("1") || onlineStatus.equals("true");
        if (!isOnline) {
            Toast.makeText(this, R.string.error_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.input_device_password);

        final EditText input = new EditText(this);
        // The combined flags give a single-line text field with masked characters.
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String password = input.getText().toString();
                if (!TextUtils.isEmpty(password)) {
                    showProgressHUD(true);
                    // Trimmed here and in the callback, so the later command uses exactly the
                    // string that was checked.
                    OpenAPI.instance().checkPwd(mCurrentImei, password.trim(), new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode status, String response) {
                            if (status == OpenAPI.Callback.StatusCode.OK) {
                                showProgressHUD(false);
                                try {
                                    JSONObject j = new JSONObject(response);
                                    if (j.optInt("code") == 0) {
                                        // The callback runs only after the HUD is hidden, so it
                                        // can open its own dialog and HUD.
                                        callback.checkPwdOk(password.trim());
                                    } else {
                                        if (j.optInt("code") == -2) {
                                            Toast.makeText(VehicleDetailsActivity.this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // One login and a single retry of the check. A failed login or
                                // failed retry hides the HUD and shows the timeout message.
                                OpenAPI.instance().login(VehicleDetailsActivity.this, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                        if (status == OpenAPI.Callback.StatusCode.OK) {
                                            OpenAPI.instance().checkPwd(mCurrentImei, password.trim(), new OpenAPI.Callback() {
                                                @Override
                                                public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                                    showProgressHUD(false);
                                                    if (status == OpenAPI.Callback.StatusCode.OK) {
                                                        try {
                                                            JSONObject j = new JSONObject(response);
                                                            if (j.optInt("code") == 0) {
                                                                callback.checkPwdOk(password.trim());
                                                            } else {
                                                                if (j.optInt("code") == -2) {
                                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            showProgressHUD(false);
                                            Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Changes the speed limit after the three guards and a model check. checkPwd must succeed
     * before the input dialog appears. The typed value is in display units, and with miles on it
     * is multiplied by Constants.mileDivKm before sending.
     */
    private View.OnClickListener speedLimitOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.checkIsDemoAccount(VehicleDetailsActivity.this)) {
                return;
            }
            if (!DataCacheManager.instance().hasPermission(mCurrentImei)) {
                Toast.makeText(VehicleDetailsActivity.this, R.string.str_have_no_permission, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!Utils.checkNetworkStatus(VehicleDetailsActivity.this, true)) {
                return;
            }
            // Unsupported models get a message before any password prompt or request.
            if (!ProductFunctionSupport.getInstance().isSupportSpeedLimit(model)) {
                Toast.makeText(VehicleDetailsActivity.this, R.string.error_unsupported, Toast.LENGTH_SHORT).show();
                return;
            }

            checkPwd(new Callback() {
                @Override
                public void checkPwdOk(final String password) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VehicleDetailsActivity.this);
                    builder.setTitle(R.string.speed_limit);

                    final EditText input = new EditText(VehicleDetailsActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // The dialog starts with the displayed, rounded limit.
                    input.setText(vehicleDetailsSpeedLimit.getText());
                    builder.setView(input);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String value = input.getText().toString();
                            if (!TextUtils.isEmpty(value)) {
                                showProgressHUD(true);

                                value = isMile ? String.valueOf(Float.valueOf(value) * Constants.mileDivKm) : value;
                                final String valueToServer = value;

                                OpenAPI.instance().updateSpeedLimit(mCurrentImei, password, value.trim(), new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                        if (status == OpenAPI.Callback.StatusCode.OK) {
                                            showProgressHUD(false);
                                            try {
                                                JSONObject j = new JSONObject(response);
                                                if (j.optInt("code") == 0) {
                                                    // The cache gets the converted string, which is the
                                                    // same value that was sent; the label the value typed.
                                                    DataCacheManager.instance().getByImei(mCurrentImei).optJSONObject("config").put("max_speed", valueToServer.trim());
                                                    // The label shows the trimmed typed value, in
                                                    // display units, while the cache keeps the sent
                                                    // value.
                                                    vehicleDetailsSpeedLimit.setText(input.getText().toString().trim());
                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    if (j.optInt("code") == -2) {
                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // One login and a single retry with the same converted
                                            // value and password.
                                            OpenAPI.instance().login(VehicleDetailsActivity.this, new OpenAPI.Callback() {
                                                @Override
                                                public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                                    if (status == OpenAPI.Callback.StatusCode.OK) {
                                                        OpenAPI.instance().updateSpeedLimit(mCurrentImei, password, valueToServer.trim(), new OpenAPI.Callback() {
                                                            @Override
                                                            public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                                                showProgressHUD(false);
                                                                if (status == OpenAPI.Callback.StatusCode.OK) {
                                                                    try {
                                                                        JSONObject j = new JSONObject(response);
                                                                        if (j.optInt("code") == 0) {
                                                                            DataCacheManager.instance().getByImei(mCurrentImei).optJSONObject("config").put("max_speed", valueToServer.trim());
                                                                            vehicleDetailsSpeedLimit.setText(input.getText().toString().trim());
                                                                            Toast.makeText(VehicleDetailsActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                                        } else {
                                                                            if (j.optInt("code") == -2) {
                                                                                Toast.makeText(VehicleDetailsActivity.this, R.string.error_password_mismatch, Toast.LENGTH_SHORT).show();
                                                                            } else {
                                                                                Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        showProgressHUD(false);
                                                        Toast.makeText(VehicleDetailsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            });
        }
    };

    /**
     * Sets up the fuel type spinner. It is disabled when the model lacks fuel calibration, set to
     * position 1 when ext_fuel_sensor is 1, and otherwise set to position 1 only if the server
     * reports a tick count above 0. The lookup runs asynchronously, so the selection can change
     * after the form is filled, and a failed lookup leaves the selection unchanged.
     */
    private void initFuelTypeSpinnerSelected(String model, int extFuelSensor) {
        if (!ProductFunctionSupport.getInstance().isSupportFuelCalibration(model)) {
            fuelTypeSpinner.setEnabled(false);
        } else {
            fuelTypeSpinner.setEnabled(true);
            if (extFuelSensor == 1) {
                fuelTypeSpinner.setSelection(1);
            } else {
                OpenAPI.instance().getDeviceFuelTicks(mCurrentImei, new OpenAPI.Callback() {
                    @Override
                    public void callback(OpenAPI.Callback.StatusCode status, String response) {
                        if (status == OpenAPI.Callback.StatusCode.OK) {
                            try {
                                JSONObject j = new JSONObject(response);
                                if (j.optInt("code") == 0) {
                                    // A count of 0 or a missing count keeps the current selection.
                                    if (j.optInt("count") > 0) {
                                        fuelTypeSpinner.setSelection(1);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // One login and a single retry of the tick lookup. A failure there is
                            // silent.
                            OpenAPI.instance().login(VehicleDetailsActivity.this, new OpenAPI.Callback() {
                                @Override
                                public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                    if (status == OpenAPI.Callback.StatusCode.OK) {
                                        OpenAPI.instance().getDeviceFuelTicks(mCurrentImei, new OpenAPI.Callback() {
                                            @Override
                                            public void callback(OpenAPI.Callback.StatusCode status, String response) {
                                                if (status == OpenAPI.Callback.StatusCode.OK) {
                                                    try {
                                                        JSONObject j = new JSONObject(response);
                                                        if (j.optInt("code") == 0) {
                                                            if (j.optInt("count") > 0) {
                                                                fuelTypeSpinner.setSelection(1);
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the trimmed password after checkPwd has had it accepted by the server.
     */
    public interface Callback {
        void checkPwdOk(String password);
    }


    /**
     * Enables the base submit button when any of the five text fields differs from its baseline,
     * and greys it out when all of them match. Speed limit and distance are not watched; they are
     * saved through their own dialogs. Time zone changes go through the spinner listener instead.
     */
    class VehicleDetailTextChange implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean nameIsSome;
            boolean simIsSome;
            boolean fuelCostIsSome;
            boolean urbanIsSome;
            boolean extraUrbanIsSome;

            nameIsSome = vehicleDetailsName.getText().toString().equals(vehicleDetailsNameString) ? true : false;
            simIsSome = vehicleDetailsSIM.getText().toString().equals(vehicleDetailsSIMString) ? true : false;
            fuelCostIsSome = vehicleDetailsFuelCost.getText().toString().equals(vehicleDetailsFuelCostString) ? true : false;
            urbanIsSome = vehicleDetailsUrban.getText().toString().equals(vehicleDetailsUrbanString) ? true : false;
            extraUrbanIsSome = vehicleDetailsExtraUrban.getText().toString().equals(vehicleDetailsExtraUrbanString) ? true : false;
            // Because this check ignores the time zone, editing a text field back to its baseline
            // greys out submit even when the spinner holds a different zone.
            if (nameIsSome && simIsSome && fuelCostIsSome && urbanIsSome && extraUrbanIsSome) {
                submit_base_Btn.setEnabled(false);
                submit_base_Btn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
            } else {
                submit_base_Btn.setEnabled(true);
                submit_base_Btn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Each call adds a fresh watcher to the five fields. The callers run it once for each newly
     * inflated base layout, after the fields are filled.
     */
    private void myChangedListener() {
        VehicleDetailTextChange vehicleDetailTextChange = new VehicleDetailTextChange();
        vehicleDetailsName.addTextChangedListener(vehicleDetailTextChange);
        vehicleDetailsSIM.addTextChangedListener(vehicleDetailTextChange);
        vehicleDetailsUrban.addTextChangedListener(vehicleDetailTextChange);
        vehicleDetailsExtraUrban.addTextChangedListener(vehicleDetailTextChange);
        vehicleDetailsFuelCost.addTextChangedListener(vehicleDetailTextChange);
    }

    /**
     * Copies the seven displayed texts into the baselines, the same copying
     * updateVehicleConfigSuccess does.
     */
    private void setData() {
        vehicleDetailsNameString = vehicleDetailsName.getText().toString();
        vehicleDetailsSIMString = vehicleDetailsSIM.getText().toString();
        vehicleDetailsSpeedLimitString = vehicleDetailsSpeedLimit.getText().toString();
        vehicleDetailsFuelCostString = vehicleDetailsFuelCost.getText().toString();
        vehicleDetailsDistanceString = vehicleDetailsDistance.getText().toString();
        vehicleDetailsUrbanString = vehicleDetailsUrban.getText().toString();
        vehicleDetailsExtraUrbanString = vehicleDetailsExtraUrban.getText().toString();
    }

    /**
     * Enables the APN submit button when any of the three APN fields differs from its baseline,
     * and greys it out when all three match.
     */
    class ApnTextChange implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean apnNameIsSome;
            boolean apnCountIsSome;
            boolean apnPasswordIsSome;

            apnNameIsSome = vehicleDetailsApnName.getText().toString().equals(vehicleDetailsApnNameString) ? true : false;
            apnCountIsSome = vehicleDetailsApnCount.getText().toString().equals(vehicleDetailsApnCountString) ? true : false;
            apnPasswordIsSome = vehicleDetailsApnPassword.getText().toString().equals(vehicleDetailsApnPasswordString) ? true : false;
            // Exact string comparison, so adding and then deleting a character returns the button
            // to disabled.
            if (apnNameIsSome && apnCountIsSome && apnPasswordIsSome) {
                submit_apn_Btn.setEnabled(false);
                submit_apn_Btn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
            } else {
                submit_apn_Btn.setEnabled(true);
                submit_apn_Btn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
