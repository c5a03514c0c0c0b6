/*
 * Shows and edits up to four alert phone numbers for the signed-in user, each paired with an
 * on/off switch, using values cached in the default SharedPreferences. onCreate binds the views,
 * fills them from the cache through initAlertPhones, and attaches one listener per switch. Each
 * listener lets a change through only for a non-demo account with edit permission, a working
 * network, the smsEnable flag and a non-zero user_id. Turning a switch on opens a dialog whose
 * input is reduced by stringFilter to a phone-like prefix, while turning it off or confirming a
 * number calls doConfigAlertPhone with the slot index 1 to 4. doConfigAlertPhone sends the slot's
 * fields through OpenAPI and retries once after a fresh login; an accepted response calls
 * updateAlertPhoneSuccess, which updates the view and cache, and a refused one calls
 * updateAlertPhoneFail, which flips the switch back.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.UserPermission;
import com.solvavia.tracker.util.SwitchButton;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ProgressHUD;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each alert slot has a parallel set of members numbered 1 to 4: a text view, a switch, a listener
 * block in onCreate, and matching branches in doConfigAlertPhone, updateAlertPhoneFail and
 * updateAlertPhoneSuccess. A change to one slot usually needs the same change in all four.
 */
public class AlertPhonesActivity extends AppCompatActivity {
    private ActionBar actionBar;
    /**
     * The four phone views hold the numbers currently shown. Each switch listener reads its number
     * from these views, not from preferences, when it opens the dialog or turns a slot off.
     * smsEnableEdit is part of the notice that initAlertPhones shows only when SMS is not enabled.
     */
    private TextView mAlertPhoneEdit1, mAlertPhoneEdit2, mAlertPhoneEdit3, mAlertPhoneEdit4, smsEnableEdit;
    private ImageView leftImageButton;
    /**
     * Created and cleared only through showProgressHUD, which keeps at most one instance alive at
     * a time.
     */
    private ProgressHUD mProgressHUD;
    /**
     * Holds the cached alert numbers and enable flags under alertPhone1 to alertPhone4 and
     * alertPhone1Enable to alertPhone4Enable, plus the smsEnable and user_id values the listeners
     * check before any request.
     */
    private SharedPreferences preferences;
    private LinearLayout smsEnableShow;
    /**
     * Separator lines that are shown and hidden together with the SMS notice in initAlertPhones.
     */
    private View smsEnableTopLine, smsEnableBottonLine;
    /**
     * Set from the cache at start-up, then flipped back by the listeners or by
     * updateAlertPhoneFail whenever a change is refused or a request fails.
     */
    private SwitchButton mAlertPhoneSwitch1, mAlertPhoneSwitch2, mAlertPhoneSwitch3, mAlertPhoneSwitch4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view lookup below needs this layout to be set first. An id missing from the layout
        // yields null here and only fails later, on first use.
        setContentView(R.layout.activity_alert_phones);
        mAlertPhoneEdit1 = (TextView) findViewById(R.id.alert_phone_1);
        mAlertPhoneEdit2 = (TextView) findViewById(R.id.alert_phone_2);
        mAlertPhoneEdit3 = (TextView) findViewById(R.id.alert_phone_3);
        mAlertPhoneEdit4 = (TextView) findViewById(R.id.alert_phone_4);
        smsEnableEdit = (TextView) findViewById(R.id.smsEnable);
        smsEnableShow = (LinearLayout) findViewById(R.id.smsEnableShow);
        smsEnableTopLine = (View) findViewById(R.id.smsEnableTopLine);
        smsEnableBottonLine = (View) findViewById(R.id.smsEnableBottomLine);
        mAlertPhoneSwitch1 = (SwitchButton) findViewById(R.id.switch_alert_phone_1);
        mAlertPhoneSwitch2 = (SwitchButton) findViewById(R.id.switch_alert_phone_2);
        mAlertPhoneSwitch3 = (SwitchButton) findViewById(R.id.switch_alert_phone_3);
        mAlertPhoneSwitch4 = (SwitchButton) findViewById(R.id.switch_alert_phone_4);

        //自定义ActionBar
        actionBar = getSupportActionBar();
        // The bar layout is inflated with no parent and given to the support action bar as its
        // custom view, in place of the default title display.
        View view = getLayoutInflater().inflate(R.layout.alerted_iphones_bar,null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);

        // The back button is looked up only after the custom bar view is set. Its click ends the
        // activity through myOnClickListener1.
        leftImageButton = (ImageView)this.findViewById(R.id.alerted1_phone_bar_left_id);
        leftImageButton.setOnClickListener(myOnClickListener1);
        // preferences must be assigned before initAlertPhones runs, because that method and every
        // switch listener read the cache through this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //初始化界面显示
        initAlertPhones();

        // Listeners are attached only after initAlertPhones has set the stored switch states, so
        // the start-up state is applied while no listener is registered.
        mAlertPhoneSwitch1.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(final boolean isChecked) {
                // A demo account or a user without edit permission cannot change slot 1. The outer
                // else branch at the end of this listener flips the switch back to where it was.
                if (!Utils.checkIsDemoAccount(AlertPhonesActivity.this) && UserPermission.getInstance().checkEditProfilePermission(AlertPhonesActivity.this)) {
                    if (!Utils.checkNetworkStatus(AlertPhonesActivity.this, true)) {
                        //没有网络时恢复原状
                        mAlertPhoneSwitch1.setSwitchStatus(!isChecked);
                        return;
                    }

                    // This is the same flag that makes initAlertPhones show the SMS notice.
                    // Without it the toggle is undone at once and nothing is sent.
                    if (!preferences.getBoolean("smsEnable", false)) {
                        mAlertPhoneSwitch1.setSwitchStatus(!isChecked);
                        return;
                    }

                    // With no cached user id the listener returns here without sending anything
                    // and without touching the switch.
                    if (preferences.getInt("user_id", 0) == 0){
                        return;
                    }
                    // The number comes from the text view, so it matches whatever
                    // updateAlertPhoneSuccess last wrote or initAlertPhones last loaded.
                    final String phone = mAlertPhoneEdit1.getText().toString();
                    // Turning a slot on asks for a number first; the server is updated only from
                    // the dialog's OK button, never directly from the toggle.
                    if (isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AlertPhonesActivity.this);
                        builder.setTitle(R.string.alert_phone);
                        builder.setMessage(R.string.enter_alert_phone);
                        // Not cancelable, so the dialog closes only through OK or Cancel, and each
                        // of those settles the switch state.
                        builder.setCancelable(false);
                        View view1 = View.inflate(AlertPhonesActivity.this, R.layout.view_text_edit, null);
                        final EditText edit = (EditText)view1.findViewById(R.id.edit_text);
                        // The phone input type only limits the keyboard. The watcher below
                        // enforces the allowed characters for pasted or otherwise entered text.
                        edit.setInputType(InputType.TYPE_CLASS_PHONE);
                        edit.setText(phone);
                        edit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Replacing the text fires this watcher again. On that second pass
                                // the text already equals its filtered form, so the equality check
                                // stops the recursion. Example: typing 138a gives 138, which is
                                // written back, and the cursor moves to the end.
                                String str = edit.getText().toString();
                                String stringFilter = stringFilter(str);
                                if (!str.equals(stringFilter)) {
                                    edit.setText(stringFilter);
                                    edit.setSelection(stringFilter.length());
                                }
                            }
                        });
                        builder.setView(view1);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Three cases follow. A number that was set before and is now
                                // emptied is cleared on the server with enable 0. An empty number
                                // that was never set only turns the switch off locally. Any
                                // non-empty number is sent with the switch's current status.
                                String newPhone = edit.getText().toString();
                                if (newPhone.length() == 0 && phone.length() != 0) {
                                    // The switch goes off before the request. If the request then
                                    // fails, updateAlertPhoneFail is called with enable false and
                                    // turns it back on.
                                    mAlertPhoneSwitch1.setSwitchStatus(false);
                                    doConfigAlertPhone(1, newPhone, false);
                                } else if (newPhone.length() == 0 && phone.length() == 0) {
                                    mAlertPhoneSwitch1.setSwitchStatus(false);
                                } else if (newPhone.length() != 0) {
                                    doConfigAlertPhone(1, newPhone, mAlertPhoneSwitch1.getSwitchStatus());
                                }
                            }
                        });
                        // Cancel turns the slot off locally only. No request is made, so the
                        // stored number and flag stay as they were.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertPhoneSwitch1.setSwitchStatus(false);
                            }
                        });
                        builder.create().show();
                    } else {
                        // Turning off keeps the shown number and sends it with enable 0, so the
                        // number stays stored while the slot is disabled.
                        doConfigAlertPhone(1, phone, false);
                    }
                } else {
                    //恢复原状
                    mAlertPhoneSwitch1.setSwitchStatus(!isChecked);
                }
            }
        });

        // Slot 2 goes through the same gates, dialog, input filter and OK cases as slot 1, using
        // mAlertPhoneEdit2, mAlertPhoneSwitch2 and index 2.
        mAlertPhoneSwitch2.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(final boolean isChecked) {
                if (!Utils.checkIsDemoAccount(AlertPhonesActivity.this) && UserPermission.getInstance().checkEditProfilePermission(AlertPhonesActivity.this)) {
                    if (!Utils.checkNetworkStatus(AlertPhonesActivity.this, true)) {
                        //没有网络时恢复原状
                        mAlertPhoneSwitch2.setSwitchStatus(!isChecked);
                        return;
                    }

                    // A toggle refused here is undone on the switch before returning, so the shown
                    // state never differs from the cached one.
                    if (!preferences.getBoolean("smsEnable", false)) {
                        mAlertPhoneSwitch2.setSwitchStatus(!isChecked);
                        return;
                    }

                    if (preferences.getInt("user_id", 0) == 0){
                        return;
                    }
                    final String phone = mAlertPhoneEdit2.getText().toString();
                    if (isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AlertPhonesActivity.this);
                        builder.setTitle(R.string.alert_phone);
                        builder.setMessage(R.string.enter_alert_phone);
                        builder.setCancelable(false);
                        View view1 = View.inflate(AlertPhonesActivity.this, R.layout.view_text_edit, null);
                        final EditText edit = (EditText)view1.findViewById(R.id.edit_text);
                        edit.setInputType(InputType.TYPE_CLASS_PHONE);
                        edit.setText(phone);
                        edit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                String str = edit.getText().toString();
                                String stringFilter = stringFilter(str);
                                if (!str.equals(stringFilter)) {
                                    edit.setText(stringFilter);
                                    edit.setSelection(stringFilter.length());
                                }
                            }
                        });
                        builder.setView(view1);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newPhone = edit.getText().toString();
                                if (newPhone.length() == 0 && phone.length() != 0) {
                                    mAlertPhoneSwitch2.setSwitchStatus(false);
                                    doConfigAlertPhone(2, newPhone, false);
                                } else if (newPhone.length() == 0 && phone.length() == 0) {
                                    mAlertPhoneSwitch2.setSwitchStatus(false);
                                } else if (newPhone.length() != 0) {
                                    // The switch status read back here is what decides whether
                                    // alert_two_enable is sent as 1 or 0.
                                    doConfigAlertPhone(2, newPhone, mAlertPhoneSwitch2.getSwitchStatus());
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertPhoneSwitch2.setSwitchStatus(false);
                            }
                        });
                        builder.create().show();
                    } else {
                        // Turning off sends the unchanged number together with the status read
                        // back from mAlertPhoneSwitch2.
                        doConfigAlertPhone(2, phone, mAlertPhoneSwitch2.getSwitchStatus());
                    }
                } else {
                    //恢复原状
                    mAlertPhoneSwitch2.setSwitchStatus(!isChecked);
                }
            }
        });

        // Slot 3 repeats the slot 2 flow with mAlertPhoneEdit3, mAlertPhoneSwitch3 and index 3.
        mAlertPhoneSwitch3.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(final boolean isChecked) {
                if (!Utils.checkIsDemoAccount(AlertPhonesActivity.this) && UserPermission.getInstance().checkEditProfilePermission(AlertPhonesActivity.this)) {
                    if (!Utils.checkNetworkStatus(AlertPhonesActivity.this, true)) {
                        //没有网络时恢复原状
                        mAlertPhoneSwitch3.setSwitchStatus(!isChecked);
                        return;
                    }

                    if (!preferences.getBoolean("smsEnable", false)) {
                        mAlertPhoneSwitch3.setSwitchStatus(!isChecked);
                        return;
                    }

                    if (preferences.getInt("user_id", 0) == 0){
                        return;
                    }
                    final String phone = mAlertPhoneEdit3.getText().toString();
                    if (isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AlertPhonesActivity.this);
                        builder.setTitle(R.string.alert_phone);
                        builder.setMessage(R.string.enter_alert_phone);
                        builder.setCancelable(false);
                        View view1 = View.inflate(AlertPhonesActivity.this, R.layout.view_text_edit, null);
                        final EditText edit = (EditText)view1.findViewById(R.id.edit_text);
                        edit.setInputType(InputType.TYPE_CLASS_PHONE);
                        edit.setText(phone);
                        edit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                String str = edit.getText().toString();
                                String stringFilter = stringFilter(str);
                                if (!str.equals(stringFilter)) {
                                    edit.setText(stringFilter);
                                    edit.setSelection(stringFilter.length());
                                }
                            }
                        });
                        builder.setView(view1);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newPhone = edit.getText().toString();
                                if (newPhone.length() == 0 && phone.length() != 0) {
                                    mAlertPhoneSwitch3.setSwitchStatus(false);
                                    doConfigAlertPhone(3, newPhone, false);
                                } else if (newPhone.length() == 0 && phone.length() == 0) {
                                    mAlertPhoneSwitch3.setSwitchStatus(false);
                                } else if (newPhone.length() != 0) {
                                    doConfigAlertPhone(3, newPhone, mAlertPhoneSwitch3.getSwitchStatus());
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertPhoneSwitch3.setSwitchStatus(false);
                            }
                        });
                        builder.create().show();
                    } else {
                        // Turning off sends the unchanged number together with the status read
                        // back from mAlertPhoneSwitch3.
                        doConfigAlertPhone(3, phone, mAlertPhoneSwitch3.getSwitchStatus());
                    }
                } else {
                    //恢复原状
                    mAlertPhoneSwitch3.setSwitchStatus(!isChecked);
                }
            }
        });

        // Slot 4 repeats the slot 2 flow with mAlertPhoneEdit4, mAlertPhoneSwitch4 and index 4.
        mAlertPhoneSwitch4.setOnSwitchChangeListener(new SwitchButton.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(final boolean isChecked) {
                if (!Utils.checkIsDemoAccount(AlertPhonesActivity.this) && UserPermission.getInstance().checkEditProfilePermission(AlertPhonesActivity.this)) {
                    if (!Utils.checkNetworkStatus(AlertPhonesActivity.this, true)) {
                        //没有网络时恢复原状
                        mAlertPhoneSwitch4.setSwitchStatus(!isChecked);
                        return;
                    }

                    if (!preferences.getBoolean("smsEnable", false)) {
                        mAlertPhoneSwitch4.setSwitchStatus(!isChecked);
                        return;
                    }

                    if (preferences.getInt("user_id", 0) == 0){
                        return;
                    }
                    final String phone = mAlertPhoneEdit4.getText().toString();
                    if (isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AlertPhonesActivity.this);
                        builder.setTitle(R.string.alert_phone);
                        builder.setMessage(R.string.enter_alert_phone);
                        builder.setCancelable(false);
                        View view1 = View.inflate(AlertPhonesActivity.this, R.layout.view_text_edit, null);
                        final EditText edit = (EditText)view1.findViewById(R.id.edit_text);
                        edit.setInputType(InputType.TYPE_CLASS_PHONE);
                        edit.setText(phone);
                        edit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                String str = edit.getText().toString();
                                String stringFilter = stringFilter(str);
                                if (!str.equals(stringFilter)) {
                                    edit.setText(stringFilter);
                                    edit.setSelection(stringFilter.length());
                                }
                            }
                        });
                        builder.setView(view1);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newPhone = edit.getText().toString();
                                if (newPhone.length() == 0 && phone.length() != 0) {
                                    mAlertPhoneSwitch4.setSwitchStatus(false);
                                    doConfigAlertPhone(4, newPhone, false);
                                } else if (newPhone.length() == 0 && phone.length() == 0) {
                                    mAlertPhoneSwitch4.setSwitchStatus(false);
                                } else if (newPhone.length() != 0) {
                                    doConfigAlertPhone(4, newPhone, mAlertPhoneSwitch4.getSwitchStatus());
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertPhoneSwitch4.setSwitchStatus(false);
                            }
                        });
                        builder.create().show();
                    } else {
                        // Turning off sends the unchanged number together with the status read
                        // back from mAlertPhoneSwitch4.
                        doConfigAlertPhone(4, phone, mAlertPhoneSwitch4.getSwitchStatus());
                    }
                } else {
                    //恢复原状
                    mAlertPhoneSwitch4.setSwitchStatus(!isChecked);
                }
            }
        });
    }
    /**
     * Returns the first match of an optional plus followed by digits. Because the pattern can
     * match an empty string, find always succeeds at index 0, so the result is the longest leading
     * run of that form. For "+86 138" it returns "+86", since the space ends the match. For "a12"
     * it returns an empty string.
     */
    private String stringFilter(String str) throws PatternSyntaxException {// 只保留开头的可选加号和数字
        String regEx = "\\+?[0-9]*";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        // find must run before group, because calling group without a successful match throws
        // IllegalStateException.
        m.find();
        String ret;
        try {
            ret = m.group().replaceAll(" ", "");
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }
    /**
     * Rebuilds the screen from the cache alone; no network request is made here.
     */
    private void initAlertPhones() {
        // INVISIBLE rather than GONE keeps the notice's space in the layout when SMS is enabled,
        // so the rows below do not shift.
        if (preferences.getBoolean("smsEnable", false)) {
            smsEnableEdit.setVisibility(View.INVISIBLE);
            smsEnableShow.setVisibility(View.INVISIBLE);
            smsEnableTopLine.setVisibility(View.INVISIBLE);
            smsEnableBottonLine.setVisibility(View.INVISIBLE);
        } else {
            smsEnableShow.setVisibility(View.VISIBLE);
            smsEnableEdit.setVisibility(View.VISIBLE);
            smsEnableTopLine.setVisibility(View.VISIBLE);
            smsEnableBottonLine.setVisibility(View.VISIBLE);
        }
        // Missing keys default to an empty number and a disabled switch. A phone view is made
        // visible only when a number is stored; an empty one keeps the visibility given by the
        // layout.
        String phone = preferences.getString("alertPhone1", "");
        Boolean enable = preferences.getBoolean("alertPhone1Enable", false);
        mAlertPhoneEdit1.setText(phone);
        if (phone.length() > 0) {
            mAlertPhoneEdit1.setVisibility(View.VISIBLE);
        }
        mAlertPhoneSwitch1.setSwitchStatus(enable);

        phone = preferences.getString("alertPhone2", "");
        enable = preferences.getBoolean("alertPhone2Enable", false);
        mAlertPhoneEdit2.setText(phone);
        if (phone.length() > 0) {
            mAlertPhoneEdit2.setVisibility(View.VISIBLE);
        }
        mAlertPhoneSwitch2.setSwitchStatus(enable);

        phone = preferences.getString("alertPhone3", "");
        enable = preferences.getBoolean("alertPhone3Enable", false);
        mAlertPhoneEdit3.setText(phone);
        if (phone.length() > 0) {
            mAlertPhoneEdit3.setVisibility(View.VISIBLE);
        }
        mAlertPhoneSwitch3.setSwitchStatus(enable);

        phone = preferences.getString("alertPhone4", "");
        enable = preferences.getBoolean("alertPhone4Enable", false);
        mAlertPhoneEdit4.setText(phone);
        if (phone.length() > 0) {
            mAlertPhoneEdit4.setVisibility(View.VISIBLE);
        }
        mAlertPhoneSwitch4.setSwitchStatus(enable);
    }

    /**
     * Passing true creates the HUD only if none exists. Passing false dismisses any existing one
     * and clears the field, so repeated calls in either direction do nothing extra.
     */
    private void showProgressHUD(boolean flag) {
        if (flag) {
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
     * index selects the slot's field names on the server side. Example: index 2, phone "555" and
     * enable true give the map {alert_two: "555", alert_two_enable: "1"}.
     */
    private void doConfigAlertPhone(final int index, final String phone, final boolean enable) {
        final HashMap<String, String> params = new HashMap<String, String>();
        if (index == 1) {
            params.put("alert_one", phone);
            // The flag is sent as the string 1 for enabled and 0 for disabled.
            params.put("alert_one_enable", !enable ? "0" : "1");
        } else if (index == 2) {
            params.put("alert_two", phone);
            params.put("alert_two_enable", !enable ? "0" : "1");
        } else if (index == 3) {
            params.put("alert_three", phone);
            params.put("alert_three_enable", !enable ? "0" : "1");
        } else if (index == 4) {
            params.put("alert_four", phone);
            params.put("alert_four_enable", !enable ? "0" : "1");
        }
        // params is final and reused unchanged by the retry below, so both attempts send exactly
        // the same fields.
        OpenAPI.instance().updateUserConfig(params, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String response) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // optInt yields 0 when code is missing or not a number, so a response
                        // without a code also counts as success.
                        if (object.optInt("code") == 0) {
                            updateAlertPhoneSuccess(index, phone, enable);
                        } else {
                            updateAlertPhoneFail(index, enable);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 请求失败时重新登录后再提交一次
                    OpenAPI.instance().login(AlertPhonesActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode statusCode, String response) {
                            // Only a successful login leads to the single retry. A failed login
                            // reverts the switch through updateAlertPhoneFail.
                            if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                // This retry is the last attempt. Any non-OK status or non-zero
                                // code here ends in updateAlertPhoneFail, with no further login.
                                OpenAPI.instance().updateUserConfig(params, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode statusCode, String response) {
                                        if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                if (object.optInt("code") == 0) {
                                                    updateAlertPhoneSuccess(index, phone, enable);
                                                } else {
                                                    updateAlertPhoneFail(index, enable);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            updateAlertPhoneFail(index, enable);
                                        }
                                    }
                                });
                            } else {
                                updateAlertPhoneFail(index, enable);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the switch to the opposite of the requested state, undoing the user's toggle, while the
     * text view and cache stay as they were. Example: a failed attempt to enable slot 3 turns
     * mAlertPhoneSwitch3 off again.
     */
    private void updateAlertPhoneFail(int index, boolean enable) {
        if (index == 1) {
            mAlertPhoneSwitch1.setSwitchStatus(!enable);
        } else if (index == 2) {
            mAlertPhoneSwitch2.setSwitchStatus(!enable);
        } else if (index == 3) {
            mAlertPhoneSwitch3.setSwitchStatus(!enable);
        } else if (index == 4) {
            mAlertPhoneSwitch4.setSwitchStatus(!enable);
        }
    }

    /**
     * Runs only after a response with code 0, so the cache mirrors the last change the server
     * accepted for the slot.
     */
    private void updateAlertPhoneSuccess(int index, String phone, boolean enable) {
        if (index == 1) {
            // An empty number clears and hides the view. The cached empty string is what
            // initAlertPhones loads next time.
            if (phone.length() == 0) {
                //隐藏号码
                mAlertPhoneEdit1.setText(phone);
                mAlertPhoneEdit1.setVisibility(View.GONE);
            } else {
                //显示修改后的号码
                mAlertPhoneEdit1.setText(phone);
                mAlertPhoneEdit1.setVisibility(View.VISIBLE);
            }
            // apply writes the cache asynchronously. The keys must match the ones initAlertPhones
            // reads, or the next start shows stale values.
            preferences.edit().putString("alertPhone1", phone).putBoolean("alertPhone1Enable", enable).apply();
        } else if (index == 2) {
            if (phone.length() == 0) {
                //隐藏号码
                mAlertPhoneEdit2.setText(phone);
                mAlertPhoneEdit2.setVisibility(View.GONE);
            } else {
                //显示修改后的号码
                mAlertPhoneEdit2.setText(phone);
                mAlertPhoneEdit2.setVisibility(View.VISIBLE);
            }
            preferences.edit().putString("alertPhone2", phone).putBoolean("alertPhone2Enable", enable).apply();
        } else if (index == 3) {
            if (phone.length() == 0) {
                //隐藏号码
                mAlertPhoneEdit3.setText(phone);
                mAlertPhoneEdit3.setVisibility(View.GONE);
            } else {
                //显示修改后的号码
                mAlertPhoneEdit3.setText(phone);
                mAlertPhoneEdit3.setVisibility(View.VISIBLE);
            }
            preferences.edit().putString("alertPhone3", phone).putBoolean("alertPhone3Enable", enable).apply();
        } else if (index == 4) {
            if (phone.length() == 0) {
                //隐藏号码
                mAlertPhoneEdit4.setText(phone);
                mAlertPhoneEdit4.setVisibility(View.GONE);
            } else {
                //显示修改后的号码
                mAlertPhoneEdit4.setText(phone);
                mAlertPhoneEdit4.setVisibility(View.VISIBLE);
            }
            preferences.edit().putString("alertPhone4", phone).putBoolean("alertPhone4Enable", enable).apply();
        }
    }
    /**
     * A field initializer runs at construction, so this listener exists before onCreate attaches
     * it to the back button. Clicks from views with other ids are ignored.
     */
    public View.OnClickListener myOnClickListener1 = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.alerted1_phone_bar_left_id) {
                finish();
            }
        }
    };


}
