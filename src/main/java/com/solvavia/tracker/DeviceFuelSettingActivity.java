/*
 * Shows and edits one device's fuel calibration table, a list of voltage-to-fuel rows, together
 * with an external fuel sensor switch and its voltage. The device imei comes from the launching
 * intent. Rows are fetched through OpenAPI into FuelSettingAdapter. Tapping a row edits it, the
 * bar's add button creates one, and swiping a row reveals delete; each successful change reloads
 * the whole list through getFuelSettingData. The switch and voltage are read from
 * DataCacheManager's cached device config and written back there after a successful
 * updateDeviceConfig. Every request whose status is not OK is retried once, after a fresh login.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.util.SwitchButton;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared by the dialogs, the list and every request callback, which update
 * views and state directly on this activity.
 */
public class DeviceFuelSettingActivity extends AppCompatActivity {

    /**
     * Read once in onCreate and used as the key for cache lookups, permission checks and each
     * device-level request, so it must be set before getFuelSettingData runs.
     */
    private String imei;

    /**
     * Besides reflecting user taps, this switch is set from code to undo a change: refused actions
     * and failed updates reset it to externalFuelSensor.
     */
    private SwitchButton outnerSwitchBtn;
    /**
     * On load it shows the raw fuelLeakVoltage; after a successful update the str_extra_fuel_unit
     * string is appended.
     */
    private TextView outnerFuelVoltageValueTV;

    private ListView fuelSettingList;
    private ActionBar actionBar;
    private ImageView returnImageBtn;
    private ImageView newFuelSetBtn;
    /**
     * Local copy of the config's ext_fuel_sensor flag. The switch listener sets it before sending,
     * because updateExtraFuelVoltage builds its request from this field, and a rejected update
     * flips it back.
     */
    private Boolean externalFuelSensor = false;//外接油耗传感器开关
    /**
     * Taken from the cached config with optString, so it is an empty string when the key is
     * absent. It prefills the voltage prompt and is re-sent unchanged when the switch is turned
     * off.
     */
    private String fuelLeakVoltage; //外接油浸传感器电压
    /**
     * Created with the activity so it exists before onCreate attaches it and before any callback
     * fills its list.
     */
    private FuelSettingAdapter fuelSettingAdapter = new FuelSettingAdapter();
    private TextView fuelSettingTitleTV;
    /**
     * Non-null only while the loading ring is showing; showProgressHUD keeps this rule.
     */
    private  ProgressHUD progressHUD;

    /**
     * The action bar is set up first because its buttons are looked up as soon as the custom view
     * is attached. imei is read before getFuelSettingData, which sends it. Row taps open the edit
     * dialog for the item at that position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_fuel_setting);
        initActionBar();
        // getExtras() returns null when the intent has no extras, so the launching intent must
        // carry a bundle; a missing "curImei" key leaves imei null.
        imei = getIntent().getExtras().getString("curImei");
        outnerSwitchBtn = (SwitchButton) findViewById(R.id.switch_outner_fuel);
        outnerFuelVoltageValueTV = (TextView) findViewById(R.id.tv_fuel_setting_outner_value);
        outnerSwitchBtn.setOnSwitchChangeListener(switchChangeListener);
        initFuelUnit();
        getFuelSettingData();
        fuelSettingList = (ListView) findViewById(R.id.list_fuel_setting);
        fuelSettingList.setAdapter(fuelSettingAdapter);
        // position indexes fuelSettingData directly, which is valid because the adapter's getCount
        // is that list's size.
        fuelSettingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateFuelSetting(fuelSettingAdapter.fuelSettingData.get(position));
            }
        });
    }

    /**
     * Picks the unit tag for the fuel column title from two stored booleans, each defaulting to
     * false. For example, mMileORKm true and galionLitre false gives "(MPL)", so the title becomes
     * the fuel string followed by "(MPL)". The four branches cover every combination of the two
     * flags.
     */
    private void initFuelUnit() {
        fuelSettingTitleTV = (TextView) findViewById(R.id.tv_fuel_setting_title);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean mMileORKm = sharedPreferences.getBoolean("mMileORKm", false);
        Boolean galionLitre = sharedPreferences.getBoolean("galionLitre", false);
        String fuelUnitChar = "";
        if (mMileORKm == false && galionLitre == false) fuelUnitChar = "(KPL)";
        else if (mMileORKm == false && galionLitre == true) fuelUnitChar = "(KPG)";
        else if (mMileORKm == true && galionLitre == false) fuelUnitChar = "(MPL)";
        else if (mMileORKm == true && galionLitre == true) fuelUnitChar = "(MPG)";
        fuelSettingTitleTV.setText(getResources().getText(R.string.fuel_setting_list_bar_fuel) + fuelUnitChar);
    }

    /**
     * Copies the freshly loaded flag and voltage into the views; called from
     * requestFuelTickSuccess each time the list is reloaded.
     */
    private void outnerSwitchDataInit() {
        outnerFuelVoltageValueTV.setText(fuelLeakVoltage);
        outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
    }

    /**
     * 显示或隐藏加载圆环
     *
     * @param isShow true 显示，false 隐藏
     */
    private void showProgressHUD(boolean isShow) {
        // A second show while one is already up reuses it, so overlapping loads do not stack
        // rings. Hide clears the field even when nothing was showing, so the next show creates a
        // new ring.
        if (isShow) {
            if (this.progressHUD == null) {
                this.progressHUD = ProgressHUD.show(this, "", true, true);
            }
        } else {
            if (this.progressHUD != null) {
                this.progressHUD.dismiss();
            }
            this.progressHUD = null;
        }
    }

    /**
     * The custom bar view replaces the default title. The back and add buttons live inside it, so
     * they are looked up only after setCustomView attaches it, and both share clickListener.
     */
    private void initActionBar() {
        actionBar = getSupportActionBar();
        View v = getLayoutInflater().inflate(R.layout.device_fuel_setting_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);
        returnImageBtn = (ImageView) findViewById(R.id.btn_device_fuel_setting_bar_back);
        returnImageBtn.setOnClickListener(clickListener);
        newFuelSetBtn = (ImageView) findViewById(R.id.btn_device_fuel_setting_bar_add);
        newFuelSetBtn.setOnClickListener(clickListener);

    }

    /**
     * Demo accounts and devices without permission get the switch put back and nothing is sent.
     * Turning the switch on opens a voltage prompt: OK sets the flag and sends the typed text, and
     * Cancel puts the switch back. Turning it off sends flag 0 with the current voltage and no
     * prompt.
     */
    private SwitchButton.OnSwitchChangeListener switchChangeListener = new SwitchButton.OnSwitchChangeListener() {
        @Override
        public void onSwitchChanged(boolean onStatus) {
            // The demo check comes first and reverts silently, with no toast, unlike the
            // permission check below.
            if (Utils.checkIsDemoAccount(DeviceFuelSettingActivity.this)) {
                outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
                return;
            }
            if (!DataCacheManager.instance().hasPermission(imei)) {
                Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_have_no_permission, Toast.LENGTH_SHORT).show();
                outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
                return;
            }
            if (true == onStatus) {
                final AlertDialog.Builder dialog = new AlertDialog.Builder(DeviceFuelSettingActivity.this);
                dialog.setTitle(R.string.alert_outner_fuel_voltage_caption);
                dialog.setMessage(R.string.alert_input_toutner_fuel_voltage);
                // With cancel disabled, the prompt closes only through its buttons, so the switch
                // ends up either sent by OK or reverted by Cancel. A back press cannot leave it on
                // while the flag is still false.
                dialog.setCancelable(false);
                View textEntryView = View.inflate(DeviceFuelSettingActivity.this, R.layout.view_text_edit, null);
                final EditText edit = (EditText) textEntryView.findViewById(R.id.edit_text);
                // The keyboard is limited to decimal numbers, but nothing here checks the text, so
                // an empty field is sent as an empty fuel_leak_voltage.
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Prefills the last known voltage, which is an empty string if the config had
                // none.
                edit.setText(fuelLeakVoltage);
                dialog.setView(textEntryView);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag must be set before the call because updateExtraFuelVoltage
                        // reads the field to build ext_fuel_sensor.
                        externalFuelSensor = true;
                        updateExtraFuelVoltage(edit.getText().toString());
                    }
                });
                dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismissing alone would leave the switch showing on; resetting it to the
                        // stored flag, still false here, turns it back off.
                        outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
                    }
                });
                dialog.create().show();
            } else {
                // Turning off changes only the flag; the previous voltage is sent again so the
                // config keeps it.
                externalFuelSensor = false;
                updateExtraFuelVoltage(fuelLeakVoltage);
            }
        }
    };

    /**
     * Both bar buttons share this listener, which dispatches on the view id; back simply closes
     * the activity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_device_fuel_setting_bar_back) {
                finish();

            } else if (view.getId() == R.id.btn_device_fuel_setting_bar_add) {
                addNewFuelSetting();
            }
        }
    };

    /**
     * Sends the current flag and the given voltage with updateDeviceConfig. On code 0 it stores
     * the voltage, shows it with its unit, and patches the cached config so the next reload, which
     * reads the cache, sees the new values. On any other code it flips the flag back and resets
     * the switch. A non-OK status triggers one login and one identical retry.
     */
    private void updateExtraFuelVoltage(final String voltage) {
        final HashMap<String, String> params = new HashMap<String, String>();
        // For example, turning the switch on and entering 3.5 sends ext_fuel_sensor "1" and
        // fuel_leak_voltage "3.5".
        params.put("ext_fuel_sensor", externalFuelSensor ? "1" : "0");
        params.put("fuel_leak_voltage", voltage);

        OpenAPI.instance().updateDeviceConfig(imei, params, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(reason);
                        // optInt yields 0 when "code" is missing, so a reply without a code field
                        // is treated as success.
                        if (jsonObject.optInt("code") == 0) {
                            fuelLeakVoltage = voltage;
                            outnerFuelVoltageValueTV.setText(fuelLeakVoltage + getResources().getString(R.string.str_extra_fuel_unit));
                            // The cache is patched with the string "1" or "0";
                            // requestFuelTickSuccess reads it back with optInt, which parses such
                            // numeric strings. If "config" is missing, getJSONObject throws, the
                            // exception is caught below, and the view has already been updated.
                            JSONObject obj = DataCacheManager.instance().getByImei(imei).getJSONObject("config");
                            obj.put("ext_fuel_sensor", externalFuelSensor ? "1" : "0");
                            obj.put("fuel_leak_voltage", voltage);
                        } else {
                            // The flag was set to the requested value just before the call, so
                            // flipping it restores the earlier one. For example, a rejected
                            // turn-on goes from true back to false and the switch shows off again.
                            externalFuelSensor = !externalFuelSensor;
                            outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
                            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_update_fail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //重新登录一次后重试
                    OpenAPI.instance().login(DeviceFuelSettingActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode statusCode, String reason) {
                            // The same params map is sent again only after a successful login.
                            // This inner handler repeats the outer one exactly, and a second
                            // non-OK status only shows a toast, with no further retry.
                            if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                OpenAPI.instance().updateDeviceConfig(imei, params, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                                        if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(reason);
                                                if (jsonObject.optInt("code") == 0) {
                                                    fuelLeakVoltage = voltage;
                                                    outnerFuelVoltageValueTV.setText(fuelLeakVoltage + getResources().getString(R.string.str_extra_fuel_unit));
                                                    JSONObject obj = DataCacheManager.instance().getByImei(imei).getJSONObject("config");
                                                    obj.put("ext_fuel_sensor", externalFuelSensor ? "1" : "0");
                                                    obj.put("fuel_leak_voltage", voltage);
                                                } else {
                                                    externalFuelSensor = !externalFuelSensor;
                                                    outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
                                                    Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_update_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_update_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_update_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * position comes from the delete button of a row bound in fillValues. Success reloads the
     * whole list from the server rather than removing the row locally, so positions stay in step
     * with the server's order.
     */
    private void deleteFuelSetting(int position) {
        // Demo accounts return silently, without a toast.
        if (Utils.checkIsDemoAccount(DeviceFuelSettingActivity.this)) {
            return;
        }
        if (!DataCacheManager.instance().hasPermission(imei)) {
            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_have_no_permission, Toast.LENGTH_SHORT).show();
            // Puts the switch back to its stored flag, as the other refused actions do.
            outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
            return;
        }
        // The item is fetched before the request so that both the first call and the retry use
        // this row's id.
        final FuelSettingItem fuelSettingItem = fuelSettingAdapter.fuelSettingData.get(position);
        OpenAPI.instance().deleteDeviceFuelTick(fuelSettingItem.id, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(reason);
                        if (jsonObject.optInt("code") == 0) {
                            // The reload shows the loading ring and rebuilds every row.
                            getFuelSettingData();
                        } else {
                            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_delete_fail, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //重新登录一次后重试
                    OpenAPI.instance().login(DeviceFuelSettingActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                            if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                // The retry runs only if login succeeded and uses the same
                                // captured id.
                                OpenAPI.instance().deleteDeviceFuelTick(fuelSettingItem.id, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                                        if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(reason);
                                                if (jsonObject.optInt("code") == 0) {
                                                    getFuelSettingData();
                                                } else {
                                                    Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_delete_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_delete_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_delete_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the fuel dialog prefilled with the row's values. If both values are unchanged, OK just
     * closes it. A voltage that matches another row is refused with a toast and no request.
     * Otherwise the values are sent with updateDeviceFuelTick under the row's id, and success
     * reloads the list.
     */
    private void updateFuelSetting(final FuelSettingItem fuelSettingItem) {
        if (Utils.checkIsDemoAccount(DeviceFuelSettingActivity.this)) {
            return;
        }
        if (!DataCacheManager.instance().hasPermission(imei)) {
            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_have_no_permission, Toast.LENGTH_SHORT).show();
            outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
            return;
        }
        final FuelSettingDialog.Builder builder = new FuelSettingDialog.Builder(DeviceFuelSettingActivity.this);
        builder.setTitle(R.string.str_fuel_set_dlg_update_title);
        builder.setFuelValue(fuelSettingItem.fuel); //设置显示的默认值
        builder.setVoltageValue(fuelSettingItem.voltage);//设置显示的默认值
        builder.setConfirmButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                final String fuelValue = builder.getFuelValue();
                final String voltageValue = builder.getVoltageValue();
                // The comparison is on text, so changing "3.5" to "3.50" counts as an edit and is
                // sent.
                if (fuelValue.equals(fuelSettingItem.fuel) && voltageValue.equals(fuelSettingItem.voltage)) {
                    dialog.dismiss();
                    return;
                }
                for (int i = 0; i < fuelSettingAdapter.fuelSettingData.size(); i++) {
                    FuelSettingItem item = fuelSettingAdapter.fuelSettingData.get(i);
                    // The identity check skips the row being edited, so its fuel can change while
                    // it keeps its own voltage without a duplicate error.
                    if (item == fuelSettingItem) continue;//同位置判断就跳过
                    // Duplicates are matched as exact strings, so "3.5" and "3.50" are not treated
                    // as the same voltage.
                    if (item.voltage.equals(voltageValue)) {
                        Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_voltage_is_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("imei", imei);
                params.put("fuel", fuelValue);
                // percent is sent as the fixed string "0" here and in addNewFuelSetting.
                params.put("percent", "0");
                params.put("voltage", voltageValue);

                // The dialog is closed as soon as the status is OK, before the reply is parsed, so
                // a nonzero code shows its toast with the dialog already gone. A non-OK status
                // leaves the dialog to the retry.
                OpenAPI.instance().updateDeviceFuelTick(fuelSettingItem.id, params, new OpenAPI.Callback() {
                    @Override
                    public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                        if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                            dialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(reason);
                                if (jsonObject.optInt("code") == 0) {//请求成功刷新界面
                                    getFuelSettingData();
                                } else {
                                    Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_update_fail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //重新登录一次后重试
                            OpenAPI.instance().login(DeviceFuelSettingActivity.this, new OpenAPI.Callback() {
                                @Override
                                public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                                    if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                        OpenAPI.instance().updateDeviceFuelTick(fuelSettingItem.id, params, new OpenAPI.Callback() {
                                            @Override
                                            public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                                                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                                    dialog.dismiss();
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(reason);
                                                        if (jsonObject.optInt("code") == 0) {//请求成功刷新界面
                                                            getFuelSettingData();
                                                        } else {
                                                            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_update_fail, Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_update_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_update_fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        // Cancel only closes the dialog and sends nothing.
        builder.setCancelButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Works like updateFuelSetting but with an empty dialog: every existing row counts in the
     * duplicate check, and addDeviceFuelTick is called without an id, so the new row's id comes
     * from the reload.
     */
    private void addNewFuelSetting() {
        if (Utils.checkIsDemoAccount(DeviceFuelSettingActivity.this)) {
            return;
        }
        if (!DataCacheManager.instance().hasPermission(imei)) {
            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_have_no_permission, Toast.LENGTH_SHORT).show();
            outnerSwitchBtn.setSwitchStatus(externalFuelSensor);
            return;
        }
        final FuelSettingDialog.Builder builder = new FuelSettingDialog.Builder(DeviceFuelSettingActivity.this);
        builder.setTitle(R.string.str_fuel_set_dlg_add_new_title);
        builder.setConfirmButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                final String fuelValue = builder.getFuelValue();
                final String voltageValue = builder.getVoltageValue();
                // No row is skipped here, because the new entry has no row of its own yet.
                for (int i = 0; i < fuelSettingAdapter.fuelSettingData.size(); i++) {
                    FuelSettingItem item = fuelSettingAdapter.fuelSettingData.get(i);
                    if (item.voltage.equals(voltageValue)) {
                        Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_voltage_is_exist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put("imei", imei);
                params.put("voltage", voltageValue);
                params.put("fuel", fuelValue);
                params.put("percent", "0");
                // The same params map is reused by the retry below, so both attempts send
                // identical values.
                OpenAPI.instance().addDeviceFuelTick(params, new OpenAPI.Callback() {
                    @Override
                    public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                        if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                            // As with edits, an OK status closes the dialog before the reply code
                            // is checked.
                            dialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(reason);
                                if (jsonObject.optInt("code") == 0) {//请求成功刷新界面
                                    getFuelSettingData();
                                } else {
                                    Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_add_fail, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            //重新登录一次后重试
                            OpenAPI.instance().login(DeviceFuelSettingActivity.this, new OpenAPI.Callback() {
                                @Override
                                public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                                    if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                        OpenAPI.instance().addDeviceFuelTick(params, new OpenAPI.Callback() {
                                            @Override
                                            public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                                                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                                    dialog.dismiss();
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(reason);
                                                        if (jsonObject.optInt("code") == 0) {//请求成功刷新界面
                                                            getFuelSettingData();
                                                        } else {
                                                            Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_add_fail, Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_add_fail, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    } else {
                                        Toast.makeText(DeviceFuelSettingActivity.this, R.string.str_add_fail, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
        builder.setCancelButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the loading ring, then fetches the device's rows. An OK status hands the body to
     * requestFuelTickSuccess, which rebuilds the list and hides the ring. A non-OK status logs in
     * and retries once. Called from onCreate and after each successful add, edit or delete.
     */
    private void getFuelSettingData() {
        showProgressHUD(true);
        OpenAPI.instance().getDeviceFuelTicks(imei, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    // requestFuelTickSuccess hides the ring itself on this path, which is why no
                    // hide call follows.
                    requestFuelTickSuccess(reason);

                } else {
                    //重新登录一次后重试
                    OpenAPI.instance().login(DeviceFuelSettingActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                            if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                OpenAPI.instance().getDeviceFuelTicks(imei, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode statusCode, String reason) {
                                        if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                            requestFuelTickSuccess(reason);
                                        } else {
                                            Toast.makeText(DeviceFuelSettingActivity.this, R.string.network_conn_refused, Toast.LENGTH_SHORT).show();
                                        }
                                        // Runs whichever way the retry ends. On success
                                        // requestFuelTickSuccess has already hidden the ring, and
                                        // hiding again only clears a null field.
                                        showProgressHUD(false);
                                    }
                                });
                            } else {
                                // A failed login also hides the ring, because no retry will follow
                                // to do it.
                                Toast.makeText(DeviceFuelSettingActivity.this, R.string.network_conn_refused, Toast.LENGTH_SHORT).show();
                                showProgressHUD(false);
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * First refreshes the switch and voltage from the cached device config, not from this reply,
     * so changes made through updateExtraFuelVoltage show up after any reload. Then, on code 0, it
     * replaces every row with the reply's "device-fuel-ticks" array.
     */
    private void requestFuelTickSuccess(String reason) {
        try {
            JSONObject devInfo = DataCacheManager.instance().getByImei(imei);
            JSONObject cfgObj = devInfo.optJSONObject("config");
            // optInt accepts the number 1 or the string "1" that updateExtraFuelVoltage writes,
            // and it yields 0 when the key is missing. Only the value 1 turns the switch on.
            externalFuelSensor = cfgObj.optInt("ext_fuel_sensor") == 1;
            fuelLeakVoltage = cfgObj.optString("fuel_leak_voltage");
            outnerSwitchDataInit();
            JSONObject jsonObject = new JSONObject(reason);
            if (jsonObject.optInt("code") == 0) {
                JSONArray fuelSetting = jsonObject.optJSONArray("device-fuel-ticks");
                // The old rows are cleared only after a code 0 reply, so a refused reply keeps
                // them on screen.
                fuelSettingAdapter.fuelSettingData.clear();
                for (int i = 0; i < fuelSetting.length(); i++) {
                    // optString turns each missing field into an empty string, so an entry without
                    // "voltage" would match another row that is also missing its voltage in the
                    // duplicate checks.
                    JSONObject obj = fuelSetting.getJSONObject(i);
                    FuelSettingItem item = new FuelSettingItem();
                    item.fuel = obj.optString("fuel");
                    item.voltage = obj.optString("voltage");
                    item.id = obj.optString("id");
                    item.imei = obj.optString("imei");
                    item.percent = obj.optString("percent");
                    fuelSettingAdapter.fuelSettingData.add(item);
                }
                // Setting the adapter again rebinds the list from scratch before the change is
                // announced.
                fuelSettingList.setAdapter(fuelSettingAdapter);
                fuelSettingAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(DeviceFuelSettingActivity.this, R.string.network_conn_refused, Toast.LENGTH_SHORT).show();
            }
            // The ring is hidden on both branches: after the rebuilt rows, or after the failure
            // toast.
            showProgressHUD(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One table row, holding values exactly as the server's strings, so every comparison of them
     * is textual. voltage is used for duplicate checks, id for update and delete, and fuel and
     * voltage are what each row shows.
     */
    class FuelSettingItem {
        String fuel;
        String voltage;
        String id;
        String imei;
        String percent;
    }


    /**
     * Swipe-capable list adapter. Each row is a swipe layout whose hidden part holds a delete
     * button, and the data list is filled only by requestFuelTickSuccess.
     */
    private class FuelSettingAdapter extends BaseSwipeAdapter {

        public ArrayList<FuelSettingItem> fuelSettingData = new ArrayList<FuelSettingItem>();

        @Override
        public int getCount() {
            return fuelSettingData.size();
        }

        @Override
        public Object getItem(int i) {
            return fuelSettingData.get(i);
        }

        /**
         * Returns the position rather than the server id; the server id stays in
         * FuelSettingItem.id.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Tells the swipe base class which view inside each row is the swipe layout, so that id
         * must exist in list_fuel_setting_item.
         */
        @Override
        public int getSwipeLayoutResourceId(int i) {
            return R.id.swipeFuelSettingContent;
        }

        /**
         * Only inflates a new row; binding happens separately in fillValues.
         */
        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            return View.inflate(DeviceFuelSettingActivity.this, R.layout.list_fuel_setting_item, null);
        }

        /**
         * Closes every open swipe row, so no other row is left showing its delete button.
         */
        private void colseMenu() {
            closeAllItems();
        }

        /**
         * Binds a row's fuel and voltage text and its delete action. The listener captures this
         * position, which stays correct because a successful delete reloads the list and rebinds
         * every row.
         */
        @Override
        public void fillValues(final int position, View view) {
            FuelSettingItem item = (FuelSettingItem) getItem(position);
            TextView fuelTextView = (TextView) view.findViewById(R.id.list_item_fuel);
            TextView voltageTextView = (TextView) view.findViewById(R.id.list_item_voltage);
            fuelTextView.setText(item.fuel);
            voltageTextView.setText(item.voltage);
            ImageView deleteButton = (ImageView) view.findViewById(R.id.tv_swipe_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The delete request starts first and the open menus are closed right after,
                    // without waiting for the server's reply.
                    deleteFuelSetting(position);
                    colseMenu();
                }
            });

        }

    }
}
