/*
 * Builds the account settings tab, binds its switches and rows, and keeps them in step with the
 * user's server configuration. The daylight, distance and fuel switches pass the same checks
 * before anything is sent: a demo account, missing edit permission or no network flips the switch
 * back. Otherwise the label changes at once and one field goes to the server. Success stores it in
 * shared preferences and failure reverts it, and an HTTP failure triggers one login and a single
 * retry. Becoming visible or pulling down reloads the full config, caches it per user and redraws
 * every control, using the cached copy when offline. The notifications row carries an unread-count
 * badge.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.readystatesoftware.viewbadger.BadgeView;
import com.tencent.stat.StatService;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.TrackerNotification;
import com.solvavia.tracker.data.UpdateScheduler;
import com.solvavia.tracker.data.UserConfigHelper;
import com.solvavia.tracker.data.UserDataHelper;
import com.solvavia.tracker.data.UserPermission;
import com.solvavia.tracker.fcm.MyFcmUtils;
import com.solvavia.tracker.refreshview.XRefreshView;
import com.solvavia.tracker.util.MarkerIconCache;
import com.solvavia.tracker.util.SwitchButton;
import com.solvavia.tracker.util.SwitchButton1;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ProgressHUD;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All view fields stay null until onCreateView binds them, so anything that touches the views must
 * run after that. toRefresh checks this through mNotificationListSpan.
 */
public class MainTabSetting extends Fragment {

	/**
	 * Email alert switch. Its label mEmailText shows the configured address and is hidden when the
	 * address is empty.
	 */
	private SwitchButton mEmailAlert;
	private TextView mEmailText;
	private View currentView;
	private TextView summerTimeTv = null;
	/**
	 * On means summer time, and summerTimeTv shows the matching text.
	 */
	private SwitchButton1 mDaylightSavingTime;
	/**
	 * On means miles, off means kilometres, and mMileOrKmText shows the matching unit.
	 */
	private SwitchButton1 mMileOrKmSwitch;
	private TextView mMileOrKmText;
	/**
	 * On means gallons, off means liters, and galionLitreText shows the matching unit.
	 */
	private SwitchButton1 galionLitreSwitch;
	private TextView galionLitreText;
	private ImageView pushGuidimage;
    private XRefreshView refreshView;
    /**
     * Static, so the value outlives this fragment instance. It is passed to the refresh view when
     * that view is set up.
     */
    public static long lastRefreshTime;
    private LinearLayout mChangePwdSpan;
    private LinearLayout mAlertPhoneSpan;
    private LinearLayout mDevicesSettingSpan;
    private LinearLayout mUserAlarmStrategy;
    private LinearLayout mAboutSpan;
    private LinearLayout mChangeLanguageSpan;
	private LinearLayout mNotificationListSpan;
	private ScrollView scrollView;
	private ProgressHUD mProgressHUD;
	private TextView tvUserInfo;
    /**
     * Map switch backed only by the local "mMapEnable" preference. In this class it is never part
     * of a server request.
     */
    private SwitchButton mMapSwitch;
    /**
     * Created on the first nonzero unread count and reused after that.
     */
    private BadgeView badgeView = null;
    private ImageView logoutImgBtn;
    /**
     * Mirrors the last setUserVisibleHint value. While it is false, toRefresh leaves the badge as
     * it is.
     */
    private boolean isVisibleToUser = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		currentView = inflater.inflate(R.layout.fragment_main_tab_setting,
				container, false);

        // Must follow inflation, since it looks up the refresh view inside currentView.
        initRefreshView(currentView);

		// Keeps this instance reachable through a static field of Utils. Each later onCreateView
		// overwrites it with the newer instance.
		Utils.mySettingTab = this;

		// initLayout binds the fields that initLayoutEvent uses. Swapping these two calls would
		// register listeners on null fields.
		initLayout();
		initLayoutEvent();

		return currentView;
	}

	/**
	 * Sends every row and the logout button to the shared click handler, and gives each switch its
	 * own change listener.
	 */
	private void initLayoutEvent() {
		mChangePwdSpan.setOnClickListener(myOnClickListener);
		mAlertPhoneSpan.setOnClickListener(myOnClickListener);
		mAboutSpan.setOnClickListener(myOnClickListener);
		mChangeLanguageSpan.setOnClickListener(myOnClickListener);
		mNotificationListSpan.setOnClickListener(myOnClickListener);
		mDevicesSettingSpan.setOnClickListener(myOnClickListener);
		mUserAlarmStrategy.setOnClickListener(myOnClickListener);
		logoutImgBtn.setOnClickListener(myOnClickListener);

		mEmailAlert.setOnSwitchChangeListener(emailSwitchChangeListener);
		mDaylightSavingTime.setOnSwitchChangeListener(daylightSwitchChangeListener);
		mMileOrKmSwitch.setOnSwitchChangeListener(mileOrKmSwitchChangeListener);
		galionLitreSwitch.setOnSwitchChangeListener(galionLitreSwitchChangeListener);
        mMapSwitch.setOnSwitchChangeListener(mapSwitchChangeListener);
	}

	/**
	 * Looks up each view by id. The casts assume the layout uses exactly these widget types, and a
	 * mismatch throws ClassCastException here.
	 */
	private void initLayout() {
        logoutImgBtn = (ImageView) currentView.findViewById(R.id.btn_setting_logout);
		mEmailAlert = (SwitchButton) currentView
				.findViewById(R.id.switch_use_emailID);
		mDaylightSavingTime = (SwitchButton1) currentView.findViewById(R.id.daylightSavingTime_switch_ID);
		summerTimeTv = (TextView) currentView.findViewById(R.id.summer_time);
		mMileOrKmSwitch = (SwitchButton1) currentView.findViewById(R.id.switch_mile_km_ID);
		galionLitreSwitch = (SwitchButton1) currentView.findViewById(R.id.switch_l_g_ID);
        mMapSwitch = (SwitchButton) currentView.findViewById(R.id.switch_use_wifiID);
        
        scrollView = (ScrollView) currentView.findViewById(R.id.scroll_ID);
		mEmailText = (TextView) currentView
				.findViewById(R.id.email_string_id);
		mMileOrKmText = (TextView) currentView.findViewById(R.id.mileORkm_string_id);
		galionLitreText = (TextView) currentView.findViewById(R.id.lORg_string_id);
		pushGuidimage = (ImageView) currentView.findViewById(R.id.push_guide_id);
		mNotificationListSpan = (LinearLayout) currentView.findViewById(R.id.span_notification_list);
		mChangePwdSpan = (LinearLayout) currentView.findViewById(R.id.span_change_pwd);
		mAlertPhoneSpan = (LinearLayout) currentView.findViewById(R.id.span_alert_phone);
		mDevicesSettingSpan = (LinearLayout) currentView.findViewById(R.id.span_devices_setting);
		mUserAlarmStrategy = (LinearLayout) currentView.findViewById(R.id.span_user_alarm_strategy);
		mAboutSpan = (LinearLayout) currentView.findViewById(R.id.span_about);
		mChangeLanguageSpan = (LinearLayout) currentView.findViewById(R.id.span_change_language);
		tvUserInfo = (TextView) currentView.findViewById(R.id.tv_user_info);
        // Forces the about row visible whatever the layout's default is.
        mAboutSpan.setVisibility(View.VISIBLE);
	}
	


	/**
	 * Called whenever the host reports whether this tab is shown, and it only does work in the
	 * shown case. It reloads the config, fetches the user's permissions, recounts the badge and
	 * asks the main activity to refresh.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        // Stored before toRefresh runs so that the badge logic sees the new visibility.
        this.isVisibleToUser = isVisibleToUser;
		if (isVisibleToUser) {
			refresh(false);
            UserPermission.getInstance().getUserPermission(getActivity());
            toRefresh();
            // The main activity is held in a static field that may be unset, so it is checked for
            // null first.
            if(Utils.mainActivity != null) {
                Utils.mainActivity.toRefresh();
            }
		}
	}

    /**
     * Enables pull-down refresh only. Pull-up loading is disabled, which is why onLoadMore is
     * empty.
     */
    private void initRefreshView(View currentView) {
        refreshView = (XRefreshView)currentView.findViewById(R.id.custom_view);
        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(false);
        refreshView.setHeadTimeVisibilityStatus(View.GONE);
        refreshView.restoreLastRefreshTime(lastRefreshTime);
        refreshView.setAutoRefresh(false);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the full config. refresh stops the spinner when the request chain
                // ends, or at once when offline.
                refresh(true);
            }
            @Override
            public void onLoadMore() {

            }
        });
    }

    /**
     * Each switch listener starts with the same check. A demo account or a user without edit
     * permission gets the switch set to !isOn, which undoes the tap with no request sent.
     */
    private SwitchButton1.OnSwitchChangeListener daylightSwitchChangeListener = new SwitchButton1.OnSwitchChangeListener() {
        @Override
        public void onSwitchChanged(boolean isOn) {
            boolean isDemoAccount = Utils.checkIsDemoAccount(getActivity());
            boolean authSuccess = UserPermission.getInstance().checkEditProfilePermission(getActivity());
            if(!isDemoAccount && authSuccess) {
                // An offline tap is undone the same way, so the switch goes back to its previous
                // value.
                if(!Utils.checkNetworkStatus(getActivity(),true)){
                    mDaylightSavingTime.setSwitchStatus(!isOn);
                    return;
                }
                // The label changes before the request is sent. doUserConfigDayligthSavingTime
                // restores the label and the switch if the server rejects the change.
                if (isOn) {
                    summerTimeTv.setText(getActivity().getString(R.string.summer_time));
                } else{
                    summerTimeTv.setText(getActivity().getString(R.string.standard_time));
                }
                doUserConfigDayligthSavingTime(isOn);
            }else{
                mDaylightSavingTime.setSwitchStatus(!isOn);
            }
        }
    };

	/**
	 * Same checks and immediate label update as the daylight switch, applied to the distance unit.
	 */
	private SwitchButton1.OnSwitchChangeListener mileOrKmSwitchChangeListener = new SwitchButton1.OnSwitchChangeListener() {
		@Override
		public void onSwitchChanged(boolean isOn) {
            boolean isDemoAccount = Utils.checkIsDemoAccount(getActivity());
            boolean authSuccess = UserPermission.getInstance().checkEditProfilePermission(getActivity());
            if(!isDemoAccount && authSuccess) {
                if(!Utils.checkNetworkStatus(getActivity(),true)){
                    mMileOrKmSwitch.setSwitchStatus(!isOn);
                    return;
                }
                if (isOn) {
                    mMileOrKmText.setText(R.string.mile);
                } else {
                    mMileOrKmText.setText(R.string.km);
                }
                // Sends "mile" or "km". The server's answer decides whether the choice is stored
                // or reverted.
                doUserConfigMileageUnit(isOn);
            }else{
                mMileOrKmSwitch.setSwitchStatus(!isOn);
            }
		}
	};

	
	/**
	 * Same checks and immediate label update for the fuel unit, where on means gallons.
	 */
	private SwitchButton1.OnSwitchChangeListener galionLitreSwitchChangeListener = new SwitchButton1.OnSwitchChangeListener() {
		@Override
		public void onSwitchChanged(boolean isOn) {
            boolean isDemoAccount = Utils.checkIsDemoAccount(getActivity());
            boolean authSuccess = UserPermission.getInstance().checkEditProfilePermission(getActivity());
            if(!isDemoAccount && authSuccess) {
                if(!Utils.checkNetworkStatus(getActivity(),true)){
                    galionLitreSwitch.setSwitchStatus(!isOn);
                    return;
                }
                if (isOn) {
                    galionLitreText.setText(R.string.gallon);
                } else {
                    galionLitreText.setText(R.string.liter);
                }
                // Sends fuel_unit "1" for gallons and "0" for liters.
                doUserConfigFuelUnit(isOn);
            }else{
                galionLitreSwitch.setSwitchStatus(!isOn);
            }
		}
	};

    /**
     * Checked like the other switches, network included, even though the result only goes to local
     * preferences.
     */
    private SwitchButton.OnSwitchChangeListener mapSwitchChangeListener = new SwitchButton.OnSwitchChangeListener() {
        @Override
        public void onSwitchChanged(boolean isOn) {
            boolean isDemoAccount = Utils.checkIsDemoAccount(getActivity());
            boolean authSuccess = UserPermission.getInstance().checkEditProfilePermission(getActivity());
            if(!isDemoAccount && authSuccess) {
                if(!Utils.checkNetworkStatus(getActivity(),true)){
                    mMapSwitch.setSwitchStatus(!isOn);
                    return;
                }
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // apply writes asynchronously. updateSettingUI reads this key back to set the
                // switch after each config load.
                preferences.edit().putBoolean("mMapEnable", isOn).apply();
            }else{
                mMapSwitch.setSwitchStatus(!isOn);
            }
        }
    };

	/**
	 * Turning the switch on asks for an address in a dialog. Turning it off sends the stored
	 * address with alerts disabled.
	 */
	private SwitchButton.OnSwitchChangeListener emailSwitchChangeListener = new SwitchButton.OnSwitchChangeListener() {
		@Override
		public void onSwitchChanged(final boolean isOn) {
            boolean isDemoAccount = Utils.checkIsDemoAccount(getActivity());
            boolean authSuccess = UserPermission.getInstance().checkEditProfilePermission(getActivity());
            if(!isDemoAccount && authSuccess) {
                if(!Utils.checkNetworkStatus(getActivity(),true)){
                    mEmailAlert.setSwitchStatus(!isOn);
                    return;
                }
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // The last stored address, or empty if none was stored. It prefills the dialog and
                // is the address sent when switching off.
                final String oldValue = preferences.getString("alert_email", "");
                if (isOn) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle(R.string.alert_mailbox);
                    builder.setMessage(R.string.enter_alert_mailbox);
                    // Not cancelable, so the dialog can only close through OK or Cancel. Each of
                    // those settles the switch state.
                    builder.setCancelable(false);
                    View view = View.inflate(getActivity(), R.layout.view_text_edit,
                            null);
                    final EditText edit = (EditText) view
                            .findViewById(R.id.edit_text);
                    edit.setText(oldValue);
                    builder.setView(view);
                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    final String newValue = edit.getText().toString();
                                    // Scrolls the settings list to near its top once the dialog's
                                    // button is pressed.
                                    scrollView.smoothScrollTo(10, 10);
                                    if (newValue.length() > 0) {
                                        // An address that fails isEmail turns the switch back off
                                        // and shows a hint, with no server call.
                                        if (!isEmail(newValue)) {
                                            mEmailAlert.setSwitchStatus(false);
                                            Toast.makeText(getActivity(), R.string.valid_email,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The address is written before the server answers, so
                                            // it stays in preferences even if the request then
                                            // fails.
                                            preferences.edit().putString("alert_email", newValue).apply();
                                            // isOn is true on this path, so the request enables
                                            // alerts for the new address.
                                            doConfigAlertEmail(newValue, isOn);
                                        }
                                    } else {
                                        // an empty address turns the email alert off
                                        doConfigAlertEmail(newValue, false);
                                    }
                                }
                            });

                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    scrollView.smoothScrollTo(10, 10);
                                    // Cancel leaves alerts off and sends no request.
                                    mEmailAlert.setSwitchStatus(false);
                                }
                            });
                    builder.create().show();
                } else {
                    // Switching off keeps the old address on the server and only sends mail_alert
                    // as "0".
                    doConfigAlertEmail(oldValue, isOn);
                }
            }else{
                mEmailAlert.setSwitchStatus(!isOn);
            }
		}
	};

	/**
	 * A single handler for all rows. It compares the clicked view's id and opens the matching
	 * screen, or starts sign-in or sign-out for the logout button. Any other id is ignored.
	 */
	public View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.span_change_pwd) {
				Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
				startActivity(intent);
			} else if (v.getId() == R.id.span_alert_phone) {
				Intent intent = new Intent(getActivity(), AlertPhonesActivity.class);
				startActivity(intent);
			} else if (v.getId() == R.id.span_about){
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			} else if(v.getId() == R.id.btn_setting_logout){
                doSigninOrSignout();
            } else if (v.getId() == R.id.span_notification_list) {
	        	Intent intent = new Intent(getActivity(), PushListActivity.class);
	        	startActivity(intent);
	        } else if(v.getId() == R.id.span_devices_setting){
	        	Intent intent = new Intent(getActivity(), VehicleListActivity.class);
	        	startActivity(intent);
	        } else if(v.getId() == R.id.span_user_alarm_strategy){
                Intent intent = new Intent(getActivity(), AlarmStrategyActivity.class);
                startActivity(intent);
            } else if(v.getId() == R.id.span_change_language){
				Intent intent = new Intent(getActivity(), ChangeLanguageActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Sends daylight_saving_time as "1" or "0". An HTTP OK whose body code is 0 stores the flag
	 * under "mDaylight_saving_time", and a nonzero code reverts the switch. Any other HTTP status
	 * leads to a login and one retry with the same map, and a failed login or retry also reverts.
	 * A JSON parse error is only printed, which leaves the switch as the user set it and the
	 * preference unchanged.
	 */
	private void doUserConfigDayligthSavingTime(final boolean isDayligthSaving) {
		HashMap<String,String> httpParams = new HashMap<String,String>();
        httpParams.put("daylight_saving_time", isDayligthSaving ? "1" : "0");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A final copy so the nested retry callback can send the same request map.
        final HashMap<String, String> params = httpParams;
        OpenAPI.instance().updateUserConfig(httpParams, new OpenAPI.Callback(){
            @Override
            public void callback(StatusCode code, String response) {
                if (code == StatusCode.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optInt returns 0 when "code" is absent, so a body without that key
                        // counts as success.
                        int subcode = jsonObject.optInt("code");
                        if(subcode != 0) {
                            updateDayligthSavingTimeSwitchStatus(isDayligthSaving);
                        }else{
							preferences.edit().putBoolean("mDaylight_saving_time", isDayligthSaving).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-OK status leads to a fresh login and a single retry. No further
                    // attempt follows that retry.
                    OpenAPI.instance().login(getActivity(), new OpenAPI.Callback(){
                        @Override
                        public void callback(StatusCode code, String response) {
                            if (code == StatusCode.OK) {
                                OpenAPI.instance().updateUserConfig(params, new OpenAPI.Callback(){

                                    @Override
                                    public void callback(StatusCode code, String response) {
                                        if (code != StatusCode.OK) {
                                            updateDayligthSavingTimeSwitchStatus(isDayligthSaving);
                                            return;
                                        }
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            int subcode = jsonObject.optInt("code");
                                            if(subcode != 0) {
                                                updateDayligthSavingTimeSwitchStatus(isDayligthSaving);
                                            }else{
												preferences.edit().putBoolean("mDaylight_saving_time", isDayligthSaving).apply();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                updateDayligthSavingTimeSwitchStatus(isDayligthSaving);
                            }
                        }
                    });
                }
            }
        });
	}

	/**
	 * Undoes an immediate change. A failed attempt to turn summer time on (true) shows standard
	 * time and switches off, and false does the reverse.
	 */
	private void updateDayligthSavingTimeSwitchStatus(boolean isDayligthSaving) {
		if (isDayligthSaving) {
            summerTimeTv.setText(R.string.standard_time);
        } else {
            summerTimeTv.setText(R.string.summer_time);
        }
        mDaylightSavingTime.setSwitchStatus(!isDayligthSaving);
	}

	/**
	 * Same request, retry and revert flow as doUserConfigDayligthSavingTime, for measure_unit.
	 * Success stores the choice under "mMileORKm".
	 */
	private void doUserConfigMileageUnit(final boolean isMile) {
		HashMap<String,String> httpParams = new HashMap<String,String>();
        httpParams.put("measure_unit", isMile ? "mile" : "km");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final HashMap<String, String> params = httpParams;
        OpenAPI.instance().updateUserConfig(httpParams, new OpenAPI.Callback(){
            @Override
            public void callback(StatusCode code, String response) {
                if (code == StatusCode.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int subcode = jsonObject.optInt("code");
                        if(subcode != 0) {
                            updateMileOrKmSwitchStatus(isMile);
                        }else{
							preferences.edit().putBoolean("mMileORKm", isMile).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    OpenAPI.instance().login(getActivity(), new OpenAPI.Callback(){
                        @Override
                        public void callback(StatusCode code, String response) {
                            if (code == StatusCode.OK) {
                                OpenAPI.instance().updateUserConfig(params, new OpenAPI.Callback(){

                                    @Override
                                    public void callback(StatusCode code, String response) {
                                        if (code != StatusCode.OK) {
                                            updateMileOrKmSwitchStatus(isMile);
                                            return;
                                        }
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            int subcode = jsonObject.optInt("code");
                                            if(subcode != 0) {
                                                updateMileOrKmSwitchStatus(isMile);
                                            }else{
												preferences.edit().putBoolean("mMileORKm", isMile).apply();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                updateMileOrKmSwitchStatus(isMile);
                            }
                        }
                    });
                }
            }
        });
	}

	/**
	 * Reverts the distance switch. A failed switch to miles (true) shows km again and turns the
	 * switch off, and false does the reverse.
	 */
	private void updateMileOrKmSwitchStatus(boolean isMile) {
		if (isMile) {
            mMileOrKmText.setText(R.string.km);
        } else {
            mMileOrKmText.setText(R.string.mile);
        }
        mMileOrKmSwitch.setSwitchStatus(!isMile);
	}

    public static boolean isEmail(String strEmail) {
        String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        // matches, not find, so any extra text before or after the address makes it fail.
        if (m.matches())
            return true;
        else
            return false;
    }

	/**
	 * Sends alert_email and mail_alert together. On success it shows or hides the address label,
	 * sets the switch to isChecked, and stores "alert_email" and "enable_alerts_email". A nonzero
	 * body code sets the switch to !isChecked. An HTTP failure leads to a login and one retry,
	 * whose outcome is judged on HTTP status alone without reading the body code.
	 */
	private void doConfigAlertEmail(final String newValue, final boolean isChecked) {

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		HashMap<String,String> httpParams = new HashMap<String,String>();
		httpParams.put("alert_email", newValue);
		// The address is sent even when disabling, so the server keeps it for the next time alerts
		// are enabled.
		httpParams.put("mail_alert", isChecked ? "1" : "0");

		final HashMap<String, String> params = httpParams;
		
		OpenAPI.instance().updateUserConfig(httpParams, new OpenAPI.Callback() {
			
			@Override
			public void callback(StatusCode code, String response) {

				if (code == StatusCode.OK) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int subcode = jsonObject.optInt("code");
						if (subcode == 0) {

							// An empty address hides the label instead of showing a blank line.
							if (newValue.length() == 0) {
								mEmailText.setVisibility(View.GONE);
							} else {
								mEmailText.setVisibility(View.VISIBLE);
								mEmailText.setText(newValue);
							}
							mEmailAlert.setSwitchStatus(isChecked);
							
							preferences.edit()
							.putString("alert_email", newValue)
							.putBoolean("enable_alerts_email", isChecked)
							.apply();
							
						} else {
							// Rejected by the server, so the switch returns to the state it had
							// before the request.
							mEmailAlert.setSwitchStatus(!isChecked);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					OpenAPI.instance().login(getActivity(), new OpenAPI.Callback() {

						@Override
						public void callback(StatusCode code, String response) {
							if (code == StatusCode.OK) {
								OpenAPI.instance().updateUserConfig(params, new OpenAPI.Callback() {

									@Override
									public void callback(StatusCode code, String response) {
										if (code == StatusCode.OK) {
											if (newValue.length() == 0) {
												mEmailText.setVisibility(View.GONE);
											} else {
												mEmailText.setVisibility(View.VISIBLE);
												mEmailText.setText(newValue);
											}
											mEmailAlert.setSwitchStatus(isChecked);

											preferences.edit()
											.putString("alert_email", newValue)
											.putBoolean("enable_alerts_email", isChecked)
											.apply();
										} else {
											mEmailAlert.setSwitchStatus(!isChecked);
										}
									}
								});
							} else {
								mEmailAlert.setSwitchStatus(!isChecked);
							}
						}
					});
				}
			}
		});
	}

    /**
     * With a stored token it signs out after a yes/no confirmation, and with no token it goes
     * straight to the sign-in screen. Both paths start SignInActivity through the activity's
     * startActivityForResult with Constants.LogoutCode. The result therefore reaches the hosting
     * activity, not this fragment.
     */
    private void doSigninOrSignout() {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        
        // An absent or empty "openapi-access-token" counts as signed out.
        if (preferences.getString("openapi-access-token", "").length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.sure_logout);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            // Sign-out order: stop scheduled updates, clear cached data, reset the
                            // push alias to empty, clear stored user data, remove both tokens and
                            // the user id, then clear the in-memory token and the marker icon
                            // cache.
                            UpdateScheduler.instance().stop();
                            DataCacheManager.instance().clear(
                                    getActivity()
                                            .getApplicationContext(),
                                    false);
                            MyFcmUtils.setAlias("");
                            UserDataHelper helper = new UserDataHelper(
                                    getActivity());
                            helper.clearData();

                            preferences.edit()
                            .remove("access_token")
                            .apply();
                            
                            preferences.edit()
							.remove("openapi-access-token")
							.apply();
							
                            // OpenAPI holds its own token set through this setter, so removing the
                            // preference alone would not clear it.
                            OpenAPI.instance().setAccess_token(
                                    null);
                            
                            preferences.edit().remove("user_id").apply();
                            
                            MarkerIconCache.instance().clear();
                            
                            Intent intent = new Intent(getActivity(), SignInActivity.class);
                            getActivity().startActivityForResult(intent, Constants.LogoutCode);
                        }
                    });

            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
        } else {
            Intent intent = new Intent(getActivity(), SignInActivity.class);
            getActivity().startActivityForResult(intent, Constants.LogoutCode);
        }
    }

	/**
	 * Shows at most one HUD. true does nothing while one exists, and false dismisses any current
	 * HUD and always clears the field.
	 */
	private void showProgressHUD(boolean bShow) {
		if (bShow) {
			if (mProgressHUD == null) {
				mProgressHUD = ProgressHUD.show(getActivity(), "", true, true);
			}
		} else {
			if (mProgressHUD != null) {
				mProgressHUD.dismiss();
			}
			mProgressHUD = null;
		}
	}

	/**
	 * Offline path that redraws from the per-user config cached by requestUserConfigFinish. A user
	 * id of 0 means no signed-in user, and nothing is drawn.
	 */
	public void updateUIFromData(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Integer user_id = preferences.getInt("user_id", 0);
		if (user_id != 0) {
			UserConfigHelper helper = new UserConfigHelper(getActivity());
			// May be null when nothing is cached. updateSettingUI returns early on null.
			JSONObject userConfigJson = helper.getUserConfig(user_id);

			try {
				updateSettingUI(userConfigJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Reloads the whole user config. Offline, it draws the cached copy and stops the spinner at
     * once. Online, it calls getUserAllConfig, and on a non-OK status it logs in and requests once
     * more. When that chain ends, whatever the outcome, the HUD is dismissed and the spinner
     * stopped.
     */
    public void refresh(boolean fromPullToRefresh) {
        if(!Utils.checkNetworkStatus(getActivity(),false)){
            updateUIFromData();
            this.refreshView.stopRefresh();
            return;
        }
        
        // Skips the request when the fragment is detached, since the callbacks need an activity.
        // The spinner is not stopped on this path.
        if(getActivity() == null || getActivity().getPackageName() == null){
        	return;
        }
        
    	// Read now, while the activity is attached, so the callbacks can use it without calling
    	// getActivity again.
    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	OpenAPI.instance().getUserAllConfig(new OpenAPI.Callback(){
			
			@Override
			public void callback(StatusCode code, String response) {
				if (code == StatusCode.OK) {
					requestUserConfigFinish(response, preferences);
					
					showProgressHUD(false);
		            MainTabSetting.this.refreshView.stopRefresh();
				} else {
					// On an HTTP failure it logs in again and reads the config once more.
					OpenAPI.instance().login(getActivity(), new OpenAPI.Callback(){

						@Override
						public void callback(StatusCode code, String response) {
							if(code == StatusCode.OK) {
								OpenAPI.instance().getUserAllConfig(new OpenAPI.Callback(){
									@Override
									public void callback(StatusCode code, String response) {
										if (code == StatusCode.OK)
											requestUserConfigFinish(response, preferences);
										showProgressHUD(false);
										MainTabSetting.this.refreshView.stopRefresh();
									}
								});
								// Returns so the cleanup below runs only when the login fails. The
								// retry callback does its own cleanup.
								return;
							}
							showProgressHUD(false);
							MainTabSetting.this.refreshView.stopRefresh();
						}
					});
                }
			}
		});
    }

    /**
     * Applies a getUserAllConfig response, and only a body code of 0 is used. The
     * "user-all-configs" object is cached for the current user (skipped when user_id is 0) and
     * then drawn. If that object is missing, getJSONObject throws and the exception is only
     * printed.
     */
    private void requestUserConfigFinish(String response, SharedPreferences preferences) {
		try {
			JSONObject result = new JSONObject(response);
			int code = result.optInt("code");
			if (code == 0) {
				JSONObject object = result.getJSONObject("user-all-configs");
				Integer userId = preferences.getInt("user_id", 0);
				if (userId != 0) {
					UserConfigHelper helper = new UserConfigHelper(getActivity());
					helper.updateUserConfigInfo(userId, object);
				}
				updateSettingUI(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies every config field into the controls and into shared preferences. Missing keys read
	 * as 0 or "" through optInt and optString, so an absent flag counts as off.
	 */
	private void updateSettingUI(JSONObject object) throws JSONException {
		if (object == null) {
			return;
		}
		boolean smsAlert = object.optInt("sms_alert") == 1;
		String alert_one = object.optString("alert_one");
		String alert_two = object.optString("alert_two");
		String alert_three = object.optString("alert_three");
		String alert_four = object.optString("alert_four");
		boolean alert_one_enable = object.optInt("alert_one_enable") == 1;
		boolean alert_two_enable = object.optInt("alert_two_enable") == 1;
		boolean alert_three_enable = object
				.optInt("alert_three_enable") == 1;
		boolean alert_four_enable = object.optInt("alert_four_enable") == 1;
		String alert_email = object.optString("alert_email");
		boolean mail_alert = object.optInt("mail_alert") == 1;
        String daylight_saving_time = object.optString("daylight_saving_time");
        String measure_unit = object.optString("measure_unit");
		String fuel_unit = object.optString("fuel_unit");
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String userName = preferences.getString("user_name", "");
		tvUserInfo.setText(userName);
		
		// Anything but "km", an absent value included, is treated as miles. For example, a config
		// without measure_unit shows miles and stores "mMileORKm" as true.
		if (!measure_unit.equals("km")) {
            mMileOrKmText.setText(R.string.mile);
        } else {
            mMileOrKmText.setText(R.string.km);
        }
		preferences.edit().putBoolean("mMileORKm", !measure_unit.equals("km")).apply();
        mMileOrKmSwitch.setSwitchStatus(!measure_unit.equals("km"));
		
		// The label shows liters for "0" and gallons for any other value, while the preference and
		// the switch are true only for "1".
		if (fuel_unit.equals("0")) {
            galionLitreText.setText(R.string.liter);
        } else {
            galionLitreText.setText(R.string.gallon);
        }
		preferences.edit().putBoolean("galionLitre", fuel_unit.equals("1")).apply();
        galionLitreSwitch.setSwitchStatus(fuel_unit.equals("1"));
		
		// Only "1" counts as summer time, so an absent value shows standard time.
		if (daylight_saving_time.equals("1")) {
            summerTimeTv.setText(R.string.summer_time);
        } else{
            summerTimeTv.setText(R.string.standard_time);
        }
		preferences.edit().putBoolean("mDaylight_saving_time", daylight_saving_time.equals("1")).apply();
        mDaylightSavingTime.setSwitchStatus(daylight_saving_time.equals("1"));

        // Read from the local preference, since the map choice is not part of the server config.
        boolean mapEnable = preferences.getBoolean("mMapEnable", false);
        mMapSwitch.setSwitchStatus(mapEnable);
		
		if (alert_email.length() == 0) {
			mEmailText.setVisibility(View.GONE);
		} else {
			mEmailText.setVisibility(View.VISIBLE);
			mEmailText.setText(alert_email);
		}
		
		mEmailAlert.setSwitchStatus(mail_alert);

		// Caches the SMS and email alert flags, the address, and the four alert phone numbers with
		// their enable flags, each under its own preference key.
		preferences.edit()
				.putBoolean("smsEnable", smsAlert).apply();
		preferences.edit()
				.putString("alert_email", alert_email).apply();
		preferences.edit()
				.putBoolean("alert_email_enable", mail_alert).apply();

		preferences
		.edit()
				.putString("alertPhone1", alert_one).apply();
		preferences
				.edit()
				.putString("alertPhone2", alert_two).apply();
		preferences.edit()
				.putString("alertPhone3", alert_three).apply();
		preferences.edit()
				.putString("alertPhone4", alert_four).apply();
			
		preferences.edit()
				.putBoolean("alertPhone1Enable", alert_one_enable).apply();
		preferences.edit()
				.putBoolean("alertPhone2Enable", alert_two_enable).apply();
		preferences.edit()
				.putBoolean("alertPhone3Enable", alert_three_enable).apply();
		preferences
				.edit()
				.putBoolean("alertPhone4Enable", alert_four_enable).apply();
	}

    /**
     * Recounts unread notifications for the current user from the local store. It shows that count
     * as a badge on the notifications row, or hides the badge when there are none.
     */
    public void toRefresh() {
    	// Null until initLayout has run, so a call made before the view exists does nothing.
    	if(mNotificationListSpan == null){
    		return;
    	}
    	
		NotificationDataHelper notificationDataHelper = new NotificationDataHelper(getActivity());
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		Integer userId = preferences.getInt("user_id", 0);
		List<TrackerNotification> notifications = notificationDataHelper.query(userId);

		// With no notifications the badge is hidden even when the tab is not visible.
		if(notifications.size() == 0){
			if(badgeView != null){
				badgeView.hide();
			}
			return;
		}else{
			int count = 0;
			for(int i=0;i<notifications.size();i++){
				TrackerNotification notify = notifications.get(i);
				try {
					// getIsRead of 0 counts as unread, and an exception on one entry skips only
					// that entry. For example, five stored notifications with two unread give a
					// badge of "2".
					if(notify.getIsRead() == 0){
						count ++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// On a hidden tab the count is computed, but the badge keeps its current state until
			// the next call made while visible.
			if(!isVisibleToUser){
				return;
			}

			try {
				// A row with no parent is not in a view tree, so the badge is hidden instead of
				// being attached.
				if(count == 0 || mNotificationListSpan.getParent() == null){
					if(badgeView != null){
						badgeView.hide();
					}
				}else{
					if(badgeView == null){
						// The badge is tied to the notifications row when created, so one instance
						// is made and then reused.
						badgeView = new BadgeView(getActivity(), mNotificationListSpan);
					}
					badgeView.setText(String.format("%d", count));
					badgeView.show();
				}
			} catch (Exception e) {
				try {
					// Badge failures are reported to the statistics service. If reporting itself
					// throws, the original exception is printed.
					StatService.reportException(getActivity(), e);
				} catch (Exception e2) {
					e.printStackTrace();
				}
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Same request, retry and revert flow as doUserConfigDayligthSavingTime, for fuel_unit.
	 * Success stores the choice under "galionLitre", and a failed retry or login reverts the
	 * switch.
	 */
	private void doUserConfigFuelUnit(final boolean isGalion) {
		HashMap<String,String> httpParams = new HashMap<String,String>();
        httpParams.put("fuel_unit", isGalion ? "1" : "0");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final HashMap<String, String> params = httpParams;
        OpenAPI.instance().updateUserConfig(httpParams, new OpenAPI.Callback(){
            @Override
            public void callback(StatusCode code, String response) {
                if (code == StatusCode.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int subcode = jsonObject.optInt("code");
                        if(subcode != 0) {
                            updateGalionLitreSwitchStatus(isGalion);
                        }else{
							preferences.edit().putBoolean("galionLitre", isGalion).apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    OpenAPI.instance().login(getActivity(), new OpenAPI.Callback(){
                        @Override
                        public void callback(StatusCode code, String response) {
                            if (code == StatusCode.OK) {
                                OpenAPI.instance().updateUserConfig(params, new OpenAPI.Callback(){

                                    @Override
                                    public void callback(StatusCode code, String response) {
                                        if (code == StatusCode.OK) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                int subcode = jsonObject.optInt("code");
                                                if(subcode != 0) {
                                                    updateGalionLitreSwitchStatus(isGalion);
                                                }else{
													preferences.edit().putBoolean("galionLitre", isGalion).apply();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            updateGalionLitreSwitchStatus(isGalion);
                                        }
                                    }
                                });
                            } else {
                                updateGalionLitreSwitchStatus(isGalion);
                            }
                        }
                    });
                }
            }
        });
	}

	/**
	 * Reverts the fuel switch. A failed switch to gallons (true) shows liters again and turns the
	 * switch off, and false does the reverse.
	 */
	private void updateGalionLitreSwitchStatus(boolean isGalion) {
		if (isGalion) {
			galionLitreText.setText(R.string.liter);
        } else {
            galionLitreText.setText(R.string.gallon);
        }
		galionLitreSwitch.setSwitchStatus(!isGalion);
	}
}
