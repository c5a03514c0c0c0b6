/*
 * Collects account and vehicle details from a form, checks them on the device and sends them to
 * the server as a registration request. onCreate wires the action bar buttons, the scan icon and
 * the model spinner, whose adapter loads device models from the server before it is attached.
 * Submitting runs onSubmit, which copies every field into member strings that doRegistrationAction
 * then reads, so the two must run in that order. The scan icon opens a scanner screen with request
 * code 1, and onActivityResult puts the scanned text into the IMEI field. A progress overlay
 * covers the request, and the server's numeric code picks the message shown.
 */
package com.solvavia.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.model.DeviceModelSpinnerAdapter;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ProgressHUD;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {
    private ActionBar actionBar;
    private ImageView leftImageButton;
    private ImageView rigthImageButton;
    private EditText mUserNameEdit;
    private String userName;
    private EditText mEmailEdit;
    private String email;
    private EditText mPasswordEdit;
    private String password;
    private EditText mPassword2Edit;
    private String password2;
    private EditText mVehicleNameEdit;
    private String vehicleName;
    private EditText mVehicleImeiEdit;
    private ImageView mScanImeiImageView;
    private String imei;
    // Model select
    private Spinner modelSpinner;
    private DeviceModelSpinnerAdapter modelSpinnerAdapter;
    // SIM
    private EditText mVehicleSimEdit;
    private String sim;

    private ProgressHUD mProgressHUD;

    private View.OnClickListener mOnScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //扫描
            Intent intent = new Intent();
            intent.setClass(RegistrationActivity.this, ZXingScanActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 must match the check in onActivityResult, or the scanned value is
            // ignored.
            startActivityForResult(intent, 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        actionBar = getSupportActionBar();
        View actionbarLayout = getLayoutInflater().inflate(R.layout.registration_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionbarLayout);
        leftImageButton = (ImageView) findViewById(R.id.registration_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);
        rigthImageButton = (ImageView) findViewById(R.id.registration_right_id);
        rigthImageButton.setOnClickListener(myOnClickListener);

        mUserNameEdit = (EditText) findViewById(R.id.user_name);
        mEmailEdit = (EditText) findViewById(R.id.user_email);
        mPasswordEdit = (EditText) findViewById(R.id.user_password);
        mPassword2Edit = (EditText) findViewById(R.id.user_password2);
        mVehicleNameEdit = (EditText) findViewById(R.id.vehicle_name);
        mVehicleImeiEdit = (EditText) findViewById(R.id.vehicle_imei);
        mScanImeiImageView = (ImageView) findViewById(R.id.button_scan_imei);
        mScanImeiImageView.setOnClickListener(mOnScanClickListener);

        modelSpinner = (Spinner) findViewById(R.id.model_spinner);
        modelSpinnerAdapter = new DeviceModelSpinnerAdapter(this);
        // The adapter is attached only once its model request finishes, so the spinner stays empty
        // until then; on a non-OK status a timeout toast is shown but the adapter is still
        // attached with whatever it holds.
        modelSpinnerAdapter.requestDeviceModels(new DeviceModelSpinnerAdapter.Callback() {
            @Override
            public void requestFinished(OpenAPI.Callback.StatusCode statusCode) {
                if (statusCode != OpenAPI.Callback.StatusCode.OK) {
                    Toast.makeText(RegistrationActivity.this, R.string.error_timeout, Toast.LENGTH_LONG).show();
                }
                modelSpinner.setAdapter(modelSpinnerAdapter);
            }
        });
    }

    /**
     * Returns the match of an optional plus sign followed by digits found at the start of the
     * string. The pattern can match an empty string, so find() stops at index 0: "+8613 800" gives
     * "+8613", while "a12" gives "". Any failure reading the group yields an empty string.
     */
    private String stringFilter(String str) throws PatternSyntaxException {
        String regEx = "\\+?[0-9]*";
        String tmp = "";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        m.find();
        try {
            tmp = m.group().replaceAll(" ", "");
        } catch (Exception e) {
            tmp = "";
        }

        return tmp;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 is handled. The text is upper-cased and
        // every "IMEI:" is removed, so "imei:123456" becomes "IMEI:123456" and then "123456".
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String result = data.getExtras().getString("result", "").toUpperCase();
            Toast.makeText(this, result.replace("IMEI:", ""), Toast.LENGTH_LONG).show();
            mVehicleImeiEdit.setText(result.replace("IMEI:", ""));
        }
    }

    /**
     * Register button action
     */
    private void onSubmit() {
        // Values are kept in fields rather than locals because doRegistrationAction builds the
        // request from these fields.
        userName = mUserNameEdit.getText().toString();
        email = mEmailEdit.getText().toString();
        password = mPasswordEdit.getText().toString();
        password2 = mPassword2Edit.getText().toString();
        vehicleName = mVehicleNameEdit.getText().toString();
        imei = mVehicleImeiEdit.getText().toString();

        // Checks run in a fixed order (empty fields, email format, matching passwords, model
        // choice), and each failure shows one dialog and returns, so only the first problem is
        // reported.
        if (userName.isEmpty() || email.isEmpty() || password.isEmpty() || password2.isEmpty() || vehicleName.isEmpty() ||
                imei.isEmpty()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.complete_information);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.create().show();

            return;
        }

        // A full-string match is required, so leading or trailing spaces make the address invalid.
        if (!isEmail(email)) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.valid_email);
            b.setTitle(R.string.error);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.create().show();
            return;
        }

        // The comparison is exact and case-sensitive, with no trimming.
        if (!password.equals(password2)) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.two_passwords_not_match);
            b.setTitle(R.string.error);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.create().show();
            return;
        }

        // Position 0 counts as no model chosen, and an empty spinner reports a negative position,
        // which is rejected too.
        if (modelSpinner.getSelectedItemPosition() <= 0) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.str_not_select_model_warning);
            b.setTitle(R.string.error);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.create().show();
            return;
        }

        doRegistrationAction();
    }

    /**
     * Registration action
     */
    private void doRegistrationAction() {
        // The overlay is hidden at the start of the callback on every path, so it never outlives
        // the request.
        showProgressHUD(true);

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("name", userName);
            parameters.put("email", email);
            // The server receives the value returned by Utils.MD5, not the typed text.
            parameters.put("password", Utils.MD5(password));
            parameters.put("imei", imei);
            parameters.put("device_name", vehicleName);
            // The model value is taken from deviceModelValueList by the spinner's position, so
            // that list must follow the same order as the spinner's items.
            parameters.put("model", modelSpinnerAdapter.deviceModelValueList.get(modelSpinner.getSelectedItemPosition()));
            // This field is always sent as an empty string.
            parameters.put("apn_string", "");

            OpenAPI.instance().registerUser(parameters, new OpenAPI.Callback() {
                @Override
                public void callback(OpenAPI.Callback.StatusCode status, String content) {
                    showProgressHUD(false);

                    // On a transport or status failure the form stays open with its input, so the
                    // user can submit again.
                    if (status != OpenAPI.Callback.StatusCode.OK) {
                        Toast.makeText(RegistrationActivity.this, R.string.registration_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        JSONObject responseJSON = new JSONObject(content);
                        // optInt yields 0 when "code" is missing or not a number, so such a
                        // response takes the success branch.
                        int code = responseJSON.optInt("code");
                        // Code 0 is success, -1 and -2 mean the user name or email is already
                        // taken, 1 means the IMEI is in use and 2 means it is not valid. Any other
                        // code shows the generic failure toast.
                        if (code == 0) {
                            AlertDialog.Builder b = new AlertDialog.Builder(RegistrationActivity.this);
                            b.setMessage(R.string.success_registered);
                            b.setTitle(R.string.success_registered_title);
                            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Only a successful registration closes the screen, and only
                                    // after the user confirms the dialog.
                                    RegistrationActivity.this.finish();
                                }
                            });
                            b.create().show();
                        } else if (code == -1) {
                            Toast.makeText(RegistrationActivity.this, R.string.username_registered, Toast.LENGTH_SHORT).show();
                        } else if (code == -2) {
                            Toast.makeText(RegistrationActivity.this, R.string.email_registered, Toast.LENGTH_SHORT).show();
                        } else if (code == 1) {
                            Toast.makeText(RegistrationActivity.this, R.string.imei_be_used, Toast.LENGTH_SHORT).show();
                        } else if (code == 2) {
                            Toast.makeText(RegistrationActivity.this, R.string.imei_not_valid, Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(RegistrationActivity.this, R.string.registration_fail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A body that cannot be parsed only logs the trace. The overlay is already
                        // hidden, so the user sees no message.
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmail(String email) {
        String str = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);

        return m.matches();
    }

    /**
     * Opens the user's messaging app with the number and body filled in. It does not send anything
     * itself, and the user must confirm.
     */
    public void SendSMS(String mobile, String message) {
        Uri smsuri = Uri.parse("smsto:" + mobile);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsuri);
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }

    /**
     * Handles the action bar buttons: back closes the screen, submit registers
     **/
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        // Both action bar buttons share this listener and are told apart by view id. Left closes
        // the screen without saving, and right starts validation.
        public void onClick(View v) {
            if (v.getId() == R.id.registration_left_id) finish();
            else if (v.getId() == R.id.registration_right_id) onSubmit();
        }
    };

    /**
     * Only touches that no child view consumes reach here, such as taps on empty space, and they
     * hide the keyboard. HIDE_NOT_ALWAYS leaves a keyboard that was opened explicitly on screen.
     */
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return super.onTouchEvent(event);
    }

    /**
     * At most one overlay exists: showing while one is up does nothing, and hiding resets the
     * field to null so the next show creates a new overlay.
     */
    private void showProgressHUD(boolean show) {
        if (show) {
            if (mProgressHUD == null) mProgressHUD = ProgressHUD.show(this, "", true, false, null);
        } else {
            if (mProgressHUD != null) mProgressHUD.dismiss();
            mProgressHUD = null;
        }
    }
}
