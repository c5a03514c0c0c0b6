/*
 * Edits one alarm strategy (a name, a bit mask of alarm types, a towed distance and a vibration
 * level) and sends it to the server through OpenAPI, either as a new entry or as a change to an
 * existing one. onCreate reads the strategy and the full strategy list from the launching Intent,
 * fills the widgets, and only then attaches the change listeners, so loading values does not count
 * as an edit. Any edit enables the submit button, and submit picks add, rename-then-update, or
 * plain update depending on curIndex and the name. A server call that does not return OK triggers
 * a login and one retry of the same request; the progress HUD spans the whole chain.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.view.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.solvavia.tracker.data.OpenAPI.Callback.StatusCode.OK;

public class AlarmStrategyDetailActivity extends AppCompatActivity {

    /**
     * Assigned in initActionBar; the custom view replaces the default title area.
     */
    private ActionBar actionBar;
    private ImageView leftBackBtn;
    private ImageView rightNewBtn;
    /**
     * JSON array text of the full strategy list from the Intent; updateStrategy parses it, edits
     * the entry at curIndex and sends the whole array back.
     */
    public String allStrategyStr;
    /**
     * Position of this strategy in allStrategyStr; -1 when the Intent has no "index" extra, which
     * submit treats as creating a new strategy.
     */
    private int curIndex;
    /**
     * Name as last known on the server; set from the loaded strategy and again after a successful
     * rename, so submit can tell whether the name changed.
     */
    private String oldStrategyName;
    /**
     * Non-null only while the HUD is shown; showProgressHUD uses that to avoid stacking a second
     * HUD.
     */
    private ProgressHUD mProgressHUD;
    /**
     * Server values for the towed spinner, index-aligned with towedList: position 4
     * ("200m(Recommend)") maps to 200, position 0 ("Close") to 0.
     */
    private int[] towedValues = new int[] {0,50,100,150,200,250,300,350,400,450,500};
    /**
     * Server values for the vibration spinner, index-aligned with vibrationList, so position
     * equals value, e.g. position 8 sends 8.
     */
    private int[] vibrationValues = new int[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15};

    private EditText strategyNameET;
    private CheckBox powerFailureAlarmCB;
    private CheckBox sosAlarmCB;
    private CheckBox speedAlarmCB;
    private CheckBox driveAwayFromGeoCB;
    private CheckBox driveInFromGeoCB;
    private CheckBox antitheftAlarmCB;
    private CheckBox fuelLeakageCB;
    private CheckBox fuelChargingCB;
    private CheckBox outOfPoiCB;
    private CheckBox intoPoiCB;
    private Spinner towedSpinner;
    private Spinner vibrationSpinner;
    private List<String> towedList;
    private List<String> vibrationList;
    private ArrayAdapter<String> towedAdapter;
    private ArrayAdapter<String> vibrationAdapter;
    private Button submitBtn;
    /**
     * Index into towedValues; kept in step with the spinner by the listener and by initUIValue so
     * a change is only reported when the user picks a different entry.
     */
    private int towedPosition;
    /**
     * Index into vibrationValues, tracked the same way as towedPosition.
     */
    private int vibrationPosition;

    /**
     * Attached to the vibration spinner, despite its general name.
     */
    private AdapterView.OnItemSelectedListener spinnerSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinners report a selection on their own after layout; comparing against the stored
            // position keeps that report from enabling submit when nothing changed.
            if(vibrationPosition != position){
                submitBtn.setEnabled(true);
                submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
            }
            vibrationPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Disables submit whenever the name field is empty, so a strategy cannot be sent without a
     * name.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than the callback's text, which hold the same contents here.
            if(strategyNameET.getText().toString().isEmpty()){
                submitBtn.setEnabled(false);
                submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
            }else {
                submitBtn.setEnabled(true);
                submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Towed spinner counterpart of spinnerSelectedListener, with the same comparison against the
     * stored position.
     */
    private AdapterView.OnItemSelectedListener towedItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(towedPosition != position){
                submitBtn.setEnabled(true);
                submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
            }
            towedPosition = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Any check or uncheck enables submit, even if it returns the box to its loaded state.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            submitBtn.setEnabled(true);
            submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_strategy_detail);

        // Views must be bound before the Intent values are written into them.
        initUI();

        Intent intent = getIntent();
        // JSON object text for the strategy being edited; absent when creating a new one, in which
        // case the widgets keep their defaults.
        String strategyStr = intent.getStringExtra("strategy");
        allStrategyStr = intent.getStringExtra("allStrategy");
        curIndex = intent.getIntExtra("index", -1);
        if(strategyStr != null) initUIValue(strategyStr);

        // Listeners are attached after initUIValue so that setText, setChecked and setSelection
        // during loading do not enable submit.
        initChangeListener();
        initActionBar();

    }

    private void initUI(){
        strategyNameET = findViewById(R.id.strategy_name);
        powerFailureAlarmCB = findViewById(R.id.cb_power_failure_alarm);
        sosAlarmCB = findViewById(R.id.cb_sos_alarm);
        speedAlarmCB = findViewById(R.id.cb_speed_alarm);
        driveAwayFromGeoCB = findViewById(R.id.cb_drive_away_from_geo);
        driveInFromGeoCB = findViewById(R.id.cb_drive_in_from_geo);
        antitheftAlarmCB = findViewById(R.id.cb_antitheft_alarm);
        fuelLeakageCB = findViewById(R.id.cb_fuel_leakage);
        fuelChargingCB = findViewById(R.id.cb_fuel_charging);
        outOfPoiCB = findViewById(R.id.cb_out_of_poi);
        intoPoiCB = findViewById(R.id.cb_into_poi);
        towedSpinner = findViewById(R.id.spanner_towed);
        vibrationSpinner = findViewById(R.id.spanner_vibration);
        submitBtn = findViewById(R.id.submit_base_button);
        // Submit and the action bar back button share myOnClickListener, which tells them apart by
        // view id.
        submitBtn.setOnClickListener(myOnClickListener);


        // Labels must stay index-aligned with towedValues; adding or reordering an entry here
        // needs the same change there.
        towedList = new ArrayList<>();
        towedList.add("Close");
        towedList.add("50m");
        towedList.add("100m");
        towedList.add("150m");
        towedList.add("200m(Recommend)");
        towedList.add("250m");
        towedList.add("300m");
        towedList.add("350m");
        towedList.add("400m");
        towedList.add("450m");
        towedList.add("500m");
        towedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, towedList);
        towedSpinner.setAdapter(towedAdapter);

        // Labels must stay index-aligned with vibrationValues.
        vibrationList = new ArrayList<>();
        vibrationList.add("Close");
        vibrationList.add("1");
        vibrationList.add("2");
        vibrationList.add("3");
        vibrationList.add("4");
        vibrationList.add("5");
        vibrationList.add("6");
        vibrationList.add("7");
        vibrationList.add("8(Recommend)");
        vibrationList.add("9");
        vibrationList.add("10");
        vibrationList.add("11");
        vibrationList.add("12");
        vibrationList.add("13");
        vibrationList.add("14");
        vibrationList.add("15");
        vibrationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, vibrationList);
        vibrationSpinner.setAdapter(vibrationAdapter);

    }


    private void initChangeListener(){
        vibrationSpinner.setOnItemSelectedListener(spinnerSelectedListener);
        towedSpinner.setOnItemSelectedListener(towedItemSelectedListener);

        powerFailureAlarmCB.setOnCheckedChangeListener(checkedChangeListener);
        sosAlarmCB.setOnCheckedChangeListener(checkedChangeListener);
        speedAlarmCB.setOnCheckedChangeListener(checkedChangeListener);
        driveAwayFromGeoCB.setOnCheckedChangeListener(checkedChangeListener);
        driveInFromGeoCB.setOnCheckedChangeListener(checkedChangeListener);
        antitheftAlarmCB.setOnCheckedChangeListener(checkedChangeListener);
        fuelLeakageCB.setOnCheckedChangeListener(checkedChangeListener);
        fuelChargingCB.setOnCheckedChangeListener(checkedChangeListener);
        outOfPoiCB.setOnCheckedChangeListener(checkedChangeListener);
        intoPoiCB.setOnCheckedChangeListener(checkedChangeListener);
        strategyNameET.addTextChangedListener(textWatcher);
    }

    /**
     * Fills the widgets from the strategy JSON. The "code" field is a bit mask with one bit per
     * checkbox, mirroring getStrategyCode: for example 52 (4+16+32) checks power failure, SOS and
     * speed. A missing or non-numeric "code", "towed" or "vibration" throws JSONException, which
     * is printed and stops filling at that point.
     */
    private void initUIValue(String strategyStr){

        try {
            JSONObject strategyJson = new JSONObject(strategyStr);
            // optString gives an empty string when "sname" is missing, so oldStrategyName is not
            // null for a loaded strategy.
            oldStrategyName = strategyJson.optString("sname");
            strategyNameET.setText(oldStrategyName);
            long code = strategyJson.getLong("code");
            if ((code & 4) == 4) powerFailureAlarmCB.setChecked(true);
            if ((code & 16) == 16) sosAlarmCB.setChecked(true);
            if ((code & 32) == 32) speedAlarmCB.setChecked(true);
            if ((code & 256) == 256) antitheftAlarmCB.setChecked(true);
            if ((code & 512) == 512) fuelChargingCB.setChecked(true);
            if ((code & 1024) == 1024) fuelLeakageCB.setChecked(true);
            if ((code & 2048) == 2048) driveAwayFromGeoCB.setChecked(true);
            if ((code & 4096) == 4096) driveInFromGeoCB.setChecked(true);
            // 8388608 and 16777216 are bits 23 and 24; the POI boxes use them while the others sit
            // in the low bits.
            if ((code & 8388608) == 8388608) outOfPoiCB.setChecked(true);
            if ((code & 16777216) == 16777216) intoPoiCB.setChecked(true);

            // Both values are matched against the value tables below; a value not in a table, e.g.
            // towed 75, leaves that spinner and its position at index 0.
            int towedValue = strategyJson.getInt("towed");
            int vibrationValue = strategyJson.getInt("vibration");

            // Position is stored before setSelection so the later automatic selection callback
            // sees no change.
            for (int i = 0; i < towedValues.length; i++){
                if(towedValues[i] == towedValue){
                    towedPosition = i;
                    towedSpinner.setSelection(i);
                    break;
                }
            }

            for (int i = 0; i < vibrationValues.length; i++){
                if(vibrationValues[i] == vibrationValue){
                    vibrationPosition = i;
                    vibrationSpinner.setSelection(i);
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the custom action bar layout to contain the title, left and right image views looked
     * up below.
     */
    private void initActionBar() {
        //customize Action Bar
        actionBar = getSupportActionBar();
        View customView = getLayoutInflater().inflate(R.layout.common_action_bar, null);
        // Shows only the custom view, replacing the default title and home items.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView);

        TextView titleTV = (TextView) findViewById(R.id.action_bar_title);
        titleTV.setText(R.string.str_strategy_activity_title);

        leftBackBtn = (ImageView)findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(myOnClickListener);

        rightNewBtn = (ImageView) findViewById(R.id.right_img_btn);
        // The right button is not used on this screen; INVISIBLE keeps its space in the layout.
        rightNewBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Shared by the back button and the submit button.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(view.getId() == R.id.left_img_btn) {
                finish();
            }

            if(view.getId() == R.id.submit_base_button){
                submit();
            }
        }
    };

    /**
     * Builds the bit mask from the checkboxes, the inverse of the decoding in initUIValue. Each
     * box adds a distinct power of two, so the sum equals a bitwise OR: SOS plus antitheft gives
     * 16+256 = 272.
     */
    private long getStrategyCode(){
        long code = 0;

        if (powerFailureAlarmCB.isChecked()) code += 4;
        if (sosAlarmCB.isChecked()) code += 16;
        if (speedAlarmCB.isChecked()) code += 32;
        if (antitheftAlarmCB.isChecked()) code += 256;
        if (fuelChargingCB.isChecked()) code += 512;
        if (fuelLeakageCB.isChecked()) code += 1024;
        if (driveAwayFromGeoCB.isChecked()) code += 2048;
        if (driveInFromGeoCB.isChecked()) code += 4096;
        if (outOfPoiCB.isChecked()) code += 8388608;
        if (intoPoiCB.isChecked()) code += 16777216;

        return code;
    }

    /**
     * Chooses the request: no index means a new strategy; a changed name is first renamed on the
     * server, and updateStrategy then runs from the rename callback; otherwise the list is updated
     * directly.
     */
    private void submit(){
        showProgressHUD(true);
        String strategyNameText = strategyNameET.getText().toString();
        // The HUD was just shown; each branch's callbacks hide it when its request chain ends.
        if(curIndex==-1) {
            addNewStrategy();
        }else if(!oldStrategyName.equals(strategyNameText)){
            updateStrategyName(strategyNameText);
        }else {
            updateStrategy();
        }

    }

    /**
     * Sends the form as a new strategy. Values go as strings in a flat map; towed and vibration
     * are looked up from the stored positions, so position 4 sends "200".
     */
    private void addNewStrategy(){
        final long code = getStrategyCode();
        // Positions are always valid indexes here because they come from the spinner or from a
        // table match.
        final int towed = towedValues[towedPosition];
        final int vibration = vibrationValues[vibrationPosition];
        final String strategyName = strategyNameET.getText().toString();
        final HashMap<String, String> params = new HashMap<>();
        params.put("code", String.valueOf(code));
        params.put("towed", String.valueOf(towed));
        params.put("sname", strategyName);
        params.put("vibration", String.valueOf(vibration));
        // The response body is JSON whose "code" of 0 means success; a missing code reads as -1
        // and shows the failure message.
        OpenAPI.instance().addAlarmStrategy(params, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String response) {
                // The HUD is hidden on this path only; the non-OK path hides it in the retry
                // callbacks.
                if(statusCode == OK){
                    showProgressHUD(false);
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // On success submit is disabled again until the next edit.
                        int retStatus = responseJson.optInt("code", -1);
                        if(retStatus == 0){
                            submitBtn.setEnabled(false);
                            submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                            Toast.makeText(AlarmStrategyDetailActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // A non-OK status is handled by logging in again and repeating the same
                    // request once with the same params; a second failure only shows an error.
                    OpenAPI.instance().login(AlarmStrategyDetailActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode statusCode, String response) {
                            if(statusCode == OK){
                                // params is final so the retry sends exactly what the first
                                // attempt sent.
                                OpenAPI.instance().addAlarmStrategy(params, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode statusCode, String response) {
                                        // Hidden before checking status because this is the last
                                        // step of the chain either way.
                                        showProgressHUD(false);
                                        if(statusCode == OK){
                                            try {
                                                JSONObject responseJson = new JSONObject(response);
                                                int retStatus = responseJson.optInt("code", -1);
                                                if(retStatus == 0){
                                                    submitBtn.setEnabled(false);
                                                    submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                                                    Toast.makeText(AlarmStrategyDetailActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                }else {
                                                    Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }else {
                                            Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }else{
                                showProgressHUD(false);
                                Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes the form into the entry at curIndex of the full strategy array and sends the whole
     * array; the server receives every strategy, not only the edited one. Fields are stored as
     * strings, e.g. "code" becomes "52". Also runs after a successful rename, by which point the
     * name field already matches.
     */
    private void updateStrategy(){
        try {
            long code = getStrategyCode();
            int towed = towedValues[towedPosition];
            int vibration = vibrationValues[vibrationPosition];
            String strategyName = strategyNameET.getText().toString();

            // A curIndex past the end of the array makes getJSONObject throw JSONException, caught
            // below.
            JSONArray allStrategyJson = new JSONArray(allStrategyStr);
            JSONObject curStrategyObject = allStrategyJson.getJSONObject(curIndex);
            // put replaces the existing fields of the entry in place, so the other strategies keep
            // their original values.
            curStrategyObject.put("code", String.valueOf(code));
            curStrategyObject.put("towed", String.valueOf(towed));
            curStrategyObject.put("sname", strategyName);
            curStrategyObject.put("vibration", String.valueOf(vibration));
            // Serialised once and kept final so the retry after login sends the same text.
            final String value = allStrategyJson.toString();
            // Same response handling as addNewStrategy: "code" 0 means success, anything else or a
            // missing code is a failure.
            OpenAPI.instance().updateAlarmStrategy(value, new OpenAPI.Callback() {
                @Override
                public void callback(OpenAPI.Callback.StatusCode statusCode, String response) {
                    if(statusCode == OK){
                        showProgressHUD(false);
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            int retStatus = responseJson.optInt("code", -1);
                            if(retStatus == 0){
                                submitBtn.setEnabled(false);
                                submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                                Toast.makeText(AlarmStrategyDetailActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Login then one retry, as in addNewStrategy.
                        OpenAPI.instance().login(AlarmStrategyDetailActivity.this, new OpenAPI.Callback() {
                            @Override
                            public void callback(StatusCode statusCode, String response) {
                                if(statusCode == OK){
                                    OpenAPI.instance().updateAlarmStrategy(value, new OpenAPI.Callback() {
                                        @Override
                                        public void callback(StatusCode statusCode, String response) {
                                            showProgressHUD(false);
                                            if(statusCode == OK){
                                                try {
                                                    JSONObject responseJson = new JSONObject(response);
                                                    int retStatus = responseJson.optInt("code", -1);
                                                    if(retStatus == 0){
                                                        submitBtn.setEnabled(false);
                                                        submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                                                        Toast.makeText(AlarmStrategyDetailActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                    }else {
                                                        Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }else {
                                                Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }else{
                                    showProgressHUD(false);
                                    Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the strategy on the server using oldStrategyName as the key, and on success
     * continues with updateStrategy so the other fields are saved too. The HUD stays up across
     * both requests and is only hidden here on failure.
     */
    private void updateStrategyName(final String strategyName){
        OpenAPI.instance().updateAlarmStrategyName(oldStrategyName, strategyName, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String response) {
                if(statusCode == OK){
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // optInt without a fallback gives 0 when "code" is missing, which this
                        // check reads as success.
                        int retStatus = responseJson.optInt("code");
                        if(retStatus == 0){
                            // Updated before updateStrategy so a later submit with the same name
                            // skips the rename.
                            oldStrategyName = strategyName;
                            updateStrategy();
                        }else {
                            showProgressHUD(false);
                            Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // Login then one retry of the rename, as in the other requests.
                    OpenAPI.instance().login(AlarmStrategyDetailActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode statusCode, String response) {
                            if(statusCode == OK){
                                // oldStrategyName is still the old name here because it only
                                // changes after a successful rename.
                                OpenAPI.instance().updateAlarmStrategyName(oldStrategyName, strategyName, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode statusCode, String response) {
                                        // Unlike the first attempt, a non-OK status on the retry
                                        // ends the chain with an error.
                                        if(statusCode != OK){
                                            showProgressHUD(false);
                                            Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        try {
                                            JSONObject responseJson = new JSONObject(response);
                                            int retStatus = responseJson.optInt("code");
                                            if(retStatus == 0){
                                                oldStrategyName = strategyName;
                                                updateStrategy();
                                            }else {
                                                showProgressHUD(false);
                                                Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }else{
                                showProgressHUD(false);
                                Toast.makeText(AlarmStrategyDetailActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the HUD at most once, and hides it while clearing the field so the next show builds a
     * new one; hiding when none is shown does nothing.
     */
    private void showProgressHUD(boolean isShowing){
        if (isShowing) {
            // A second show while one is visible is ignored rather than opening another HUD.
            if (mProgressHUD == null) {
                mProgressHUD = ProgressHUD.show(this, "", true, false,  null);
            }
        } else {
            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
            }
            // Cleared even if already null so the state always means "not shown" after a hide.
            mProgressHUD = null;
        }
    }
}
