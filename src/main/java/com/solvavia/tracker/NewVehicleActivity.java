/*
 * Registers a new tracked vehicle. The form collects a name, an IMEI (typed or scanned), a SIM
 * number, a time zone offset and a device model, checks them, and sends them with
 * OpenAPI.addNewDevice. onCreate wires the widgets and starts loading the model list in the
 * background. The action bar's right button runs onSubmit, which checks the form and then hands
 * off to doAddNewVehicle. If that request does not come back OK, the code logs in and sends the
 * same request once more. The vehicleName, imei and sim fields are filled in onSubmit and read
 * later, and timeZone follows the time zone spinner.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.adapter.TimeZoneAdapter;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.model.DeviceModelSpinnerAdapter;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ProgressHUD;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewVehicleActivity extends AppCompatActivity {

    private Spinner modelSpinner;
    /**
     * doAddNewVehicle reads deviceModelValueList by spinner position, so each spinner row must
     * line up with the same index in that list.
     */
    private DeviceModelSpinnerAdapter modelSpinnerAdapter;

    /**
     * Snapshots of the three text fields taken in onSubmit; doAddNewVehicle reads them, so it must
     * only run after onSubmit has filled them.
     */
    private String vehicleName, imei, sim;
    private EditText mVehicleNameEdit, mVehicleImeiEdit, mVehicleSimEdit;
    private ImageView mScanImeiImageView;
    private Spinner mTimeZoneSpinner;
    /**
     * Hour offsets sent as time_zone, looked up by the time zone spinner's position, so their
     * order must match the rows TimeZoneAdapter shows.
     */
    private String[] mTimeZoneTitlesArr;
    private String timeZone;

    private ActionBar actionBar;
    private ImageView leftImageButton, rigthImageButton;
    private ProgressHUD mProgressHUD;

    /**
     * Starts the scanner with request code 1, which onActivityResult checks before it reads the
     * scanned value.
     */
    private View.OnClickListener mOnScanClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(NewVehicleActivity.this,
                    ZXingScanActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_vehicle);
        initActionBar();

        // Positive offsets come first, then "0" at index 19, then the negative ones; fractional
        // zones are decimals, so "5.75" means five and three quarter hours.
        mTimeZoneTitlesArr = new String[] {"1","2","3","3.5","4","4.5","5","5.5","5.75","6","6.5","7","8","9","9.5","10","11","11.5","12",
                "0", "-12","-11","-10.5","-10","-9","-8","-7","-6","-5","-4","-3.5","-3","-2","-1"};
        mVehicleNameEdit = (EditText) findViewById(R.id.vehicle_name);

        mVehicleImeiEdit = (EditText) findViewById(R.id.vehicle_imei);
        // Default used until the spinner reports a selection; it agrees with the row chosen by
        // setSelection(19) below.
        timeZone = "0";
        mVehicleSimEdit = (EditText) findViewById(R.id.vehicle_sim_number);
        mScanImeiImageView = (ImageView) findViewById(R.id.button_scan_imei);
        mScanImeiImageView.setOnClickListener(mOnScanClickListener);

        mTimeZoneSpinner = (Spinner) findViewById(R.id.spinner_time_zone);
        mTimeZoneSpinner.setAdapter(new TimeZoneAdapter(this));
        // Index 19 is "0" in mTimeZoneTitlesArr, so the spinner opens on the same zone as the
        // timeZone default.
        mTimeZoneSpinner.setSelection(19, true);
        // Keeps the SIM field limited to an optional leading plus followed by digits, trimming the
        // text as the user types.
        mVehicleSimEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = mVehicleSimEdit.getText().toString();
                String filterRet = stringFilter(str);
                // setText fires this watcher again; on that second pass the text already equals
                // its filtered form, so the comparison stops the loop.
                if (!str.equals(filterRet)) {
                    mVehicleSimEdit.setText(filterRet);
                    // setText puts the caret back at the start, so it is moved to the end to let
                    // typing continue.
                    mVehicleSimEdit.setSelection(filterRet.length());
                }
            }
        });
        mTimeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes mTimeZoneTitlesArr directly, for example position 0
                // gives "1".
                timeZone = mTimeZoneTitlesArr[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        modelSpinner = (Spinner) findViewById(R.id.model_spinner);
        modelSpinnerAdapter = new DeviceModelSpinnerAdapter(this);
        // The model list loads in the background. The adapter is attached in the callback whether
        // or not the load succeeded, and a failure also shows a timeout toast. Until then the
        // spinner has no adapter.
        modelSpinnerAdapter.requestDeviceModels(new DeviceModelSpinnerAdapter.Callback() {
            @Override
            public void requestFinished(OpenAPI.Callback.StatusCode statusCode) {
                if (OpenAPI.Callback.StatusCode.OK != statusCode) { //error or rpc timeout
                    Toast.makeText(NewVehicleActivity.this, R.string.error_timeout, Toast.LENGTH_LONG).show();
                }
                modelSpinner.setAdapter(modelSpinnerAdapter);
            }
        });


        // One watcher shared by all three fields; it removes the red error background once a field
        // has text.
        textChange myTextChange = new textChange();
        mVehicleNameEdit.addTextChangedListener(myTextChange);
        mVehicleImeiEdit.addTextChangedListener(myTextChange);
        mVehicleSimEdit.addTextChangedListener(myTextChange);
    }

    /**
     * Replaces the action bar with a custom layout. The back and submit images are looked up only
     * after setCustomView, so that they exist when found.
     */
    private void initActionBar() {
        //设置action_bar 样式
        actionBar = getSupportActionBar();
        View view = getLayoutInflater().inflate(R.layout.add_new_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);

        leftImageButton = (ImageView) findViewById(R.id.add_new_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);

        rigthImageButton = (ImageView) findViewById(R.id.add_new_right_id);
        rigthImageButton.setOnClickListener(myOnClickListener);
    }

    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Left closes the screen without saving; right starts validation and submission.
            if (v.getId() == R.id.add_new_left_id) {
                NewVehicleActivity.this.finish();
            } else if (v.getId() == R.id.add_new_right_id) {
                onSubmit();
            }
        }
    };

    /**
     * m.find() takes the first match of an optional plus and digits, which may be empty. So "+86
     * 138" gives "+86", "a123" gives "" because the match at the start is empty, and "" gives "".
     */
    private String stringFilter(String str) throws PatternSyntaxException {
        String regEx = "\\+?[0-9]*";//只允许输入的字符
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        m.find();
        String group = "";
        try {
            group = m.group().replaceAll(" ", "");//替换不能输入的值，本处是空格
        } catch ( Exception e) {
            group = "";
        }
        return group;
    }
    /**
     * The checks run in order, and any failure stops the submit: demo account, network, empty
     * fields, model chosen. Only after all of them does doAddNewVehicle run.
     */
    private void onSubmit() {
        // When Utils.checkIsDemoAccount returns true, nothing is read or sent.
        if (Utils.checkIsDemoAccount(this)) {
            return;
        }

        // The true argument is passed through to Utils.checkNetworkStatus; a false result stops
        // the submit before any field is read.
        if (!Utils.checkNetworkStatus(this, true)){
            return;
        }

        vehicleName = mVehicleNameEdit.getText().toString();
        imei = mVehicleImeiEdit.getText().toString();
        sim = mVehicleSimEdit.getText().toString();

        // Each field is marked on its own, red if empty and normal if filled, so only the missing
        // ones stand out; then a single error dialog is shown.
        if (vehicleName.isEmpty() || imei.isEmpty() || sim.isEmpty()) {
            if (vehicleName.length() == 0) {
                mVehicleNameEdit.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_red_shape));
            } else {
                mVehicleNameEdit.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_shape));
            }
            if (imei.length() == 0) {
                mVehicleImeiEdit.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_red_shape));
            } else {
                mVehicleImeiEdit.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_shape));
            }
            if (sim.length() == 0) {
                mVehicleSimEdit.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_red_shape));
            } else {
                mVehicleSimEdit.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.my_shape));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.complete_information);
            builder.setTitle(R.string.error);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }

        // Position 0 of the model list, or none while the list has not come, counts as no model
        // chosen.
        if (modelSpinner.getSelectedItemPosition() <= 0) { //not select model
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.str_not_select_model_warning);
            builder.setTitle(R.string.error);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }

        doAddNewVehicle();
    }


    /**
     * Reads user_id from the default preferences; 0 is the default when it is absent, and then the
     * method returns before showing the progress HUD or sending anything.
     */
    private void doAddNewVehicle() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        Integer user_id = pref.getInt("user_id", 0);
        if (user_id == 0)
            return;
        // showProgressHUD(true) does nothing if a HUD is already showing.
        showProgressHUD(true);

        final JSONObject params = new JSONObject();
        try {
            // user_id and type are sent as strings; type is fixed at "4" and apn_string is sent
            // empty.
            params.put("user_id", String.valueOf(user_id));
            params.put("imei", imei);
            params.put("name", vehicleName);
            params.put("sim", sim);
            params.put("time_zone", timeZone);
            params.put("apn_string", "");
            // onSubmit has already rejected position 0 and below, so only rows from 1 upward are
            // used as an index into deviceModelValueList.
            params.put("model", modelSpinnerAdapter.deviceModelValueList.get(modelSpinner.getSelectedItemPosition()));
            params.put("type", String.valueOf(4));

            // params is final so that the retry after login can send the very same object again.
            // Any status other than OK leads to the login branch.
            OpenAPI.instance().addNewDevice(params, new OpenAPI.Callback(){
                @Override
                public void callback(OpenAPI.Callback.StatusCode status, String content) {
                    if (status == OpenAPI.Callback.StatusCode.OK) {
                        // The HUD is hidden before the reply is parsed, so a JSON parse error
                        // still leaves the screen usable.
                        showProgressHUD(false);
                        try {
                            JSONObject json = new JSONObject(content);
                            // optInt gives 0 when "code" is missing, so a reply without it counts
                            // as success. 0 shows a dialog whose OK closes the screen, -1 means
                            // the IMEI is in use, -2 means it is not valid, and any other code
                            // shows a generic failure toast.
                            final int errorCode = json.optInt("code");
                            if (errorCode == 0) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(NewVehicleActivity.this);
                                builder.setMessage(R.string.success_add_device);
                                builder.setTitle(R.string.tips);
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        NewVehicleActivity.this.finish();
                                    }
                                });
                                builder.create().show();
                            } else {
                                if (errorCode == -1) {
                                    Toast.makeText(NewVehicleActivity.this, R.string.imei_be_used, Toast.LENGTH_SHORT).show();
                                } else {
                                    if ( errorCode == -2) {
                                        Toast.makeText(NewVehicleActivity.this, R.string.imei_not_valid, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(NewVehicleActivity.this, R.string.failer_add_device, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    } else {
                        // Log in again, then retry the request once
                        OpenAPI.instance().login(NewVehicleActivity.this, new OpenAPI.Callback(){
                            @Override
                            public void callback(OpenAPI.Callback.StatusCode status, String content) {
                                // The request is retried only after the login succeeds, and only
                                // once; a second failure is reported and not retried.
                                if (status == OpenAPI.Callback.StatusCode.OK) {
                                    OpenAPI.instance().addNewDevice(params, new OpenAPI.Callback(){
                                        @Override
                                        public void callback(OpenAPI.Callback.StatusCode status, String content) {
                                            // Hidden first, so every result of the retry, success
                                            // or failure, clears the HUD.
                                            showProgressHUD(false);

                                            if (status == OpenAPI.Callback.StatusCode.OK) {
                                                try {
                                                    JSONObject json = new JSONObject(content);
                                                    final int errorCode = json.optInt("code");
                                                    if (errorCode == 0) {

                                                        AlertDialog.Builder builder = new AlertDialog.Builder(NewVehicleActivity.this);
                                                        builder.setMessage(R.string.success_add_device);
                                                        builder.setTitle(R.string.tips);
                                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                NewVehicleActivity.this.finish();
                                                            }
                                                        });
                                                        builder.create().show();
                                                    } else {
                                                        if (errorCode == -1) {
                                                            Toast.makeText(NewVehicleActivity.this, R.string.imei_be_used, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            if ( errorCode == -2) {
                                                                Toast.makeText(NewVehicleActivity.this, R.string.imei_not_valid, Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                Toast.makeText(NewVehicleActivity.this, R.string.failer_add_device, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();

                                                }
                                            } else {
                                                // A non-OK status on the retry shows the same
                                                // generic failure toast as the other failure paths.
                                                Toast.makeText(NewVehicleActivity.this, R.string.failer_add_device, Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    });
                                } else {
                                    // The login failed, so no retry is sent; the HUD is hidden
                                    // here because no later callback will do it.
                                    showProgressHUD(false);
                                    //Login failed
                                    Toast.makeText(NewVehicleActivity.this, R.string.failer_add_device, Toast.LENGTH_SHORT).show();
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
     * Only clears error highlights as fields fill in; turning a field red is left to onSubmit.
     */
    class textChange implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // All three fields are checked on every change, not only the one that changed, because
            // one instance is shared by all of them.
            boolean hasName = mVehicleNameEdit.getText().length() > 0;
            boolean hasImei = mVehicleImeiEdit.getText().length() > 0;
            boolean hasSim = mVehicleSimEdit.getText().length() > 0;
            if (hasName) {
                mVehicleNameEdit.setBackgroundDrawable(NewVehicleActivity.this.getResources().getDrawable(R.drawable.my_shape));
            }
            if (hasImei) {
                mVehicleImeiEdit.setBackgroundDrawable(NewVehicleActivity.this.getResources().getDrawable(R.drawable.my_shape));
            }
            if (hasSim) {
                mVehicleSimEdit.setBackgroundDrawable(NewVehicleActivity.this.getResources().getDrawable(R.drawable.my_shape));
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one set by the scan listener. The "result" extra is uppercased and
        // its "IMEI:" prefix removed, so "imei:123" becomes "IMEI:123" and then "123".
        if (requestCode==1&&resultCode==RESULT_OK){
            Bundle bundle = data.getExtras();
            // The empty-string default means a missing "result" extra gives an empty IMEI and not
            // null.
            String scanResult = bundle.getString("result", "").toUpperCase();
            Toast.makeText(this, scanResult.replace("IMEI:", ""), Toast.LENGTH_LONG).show();
            mVehicleImeiEdit.setText(scanResult.replace("IMEI:", ""));
        }


    }

    /**
     * Opens the messaging app on an smsto URI for the number, with the message preset in the
     * sms_body extra; the user still sends it.
     */
    public void SendSMS(String number, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }


    /**
     * Show builds a HUD only if none exists. Hide dismisses it and sets the field to null, so the
     * next show builds a fresh one.
     */
    private void showProgressHUD(boolean show) {
        if (show) {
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
}
