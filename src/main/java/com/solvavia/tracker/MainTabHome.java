/*
 * Shows the user's tracked devices as a pull-to-refresh list, one row per cached device snapshot.
 * It also handles the row buttons for arming, the engine relay, clearing alerts, map tracking and
 * history review. Data arrives three ways: refresh() reads the local database when the cache is
 * empty and then fetches the device list from OpenAPI; snapshotsUpdate() replaces the shared
 * DataCacheManager contents; and snapshotsReceived() merges single live updates from
 * UpdateScheduler. updateView(), the HomeListAdapter.ViewCallback method this class implements,
 * binds one row, and updateItemView() calls it directly for visible rows. Each server command that
 * fails at the transport level triggers one login and one retry, and on success it edits the
 * cached snapshot and redraws the list.
 */
package com.solvavia.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solvavia.tracker.adapter.HomeListAdapter;
import com.solvavia.tracker.adapter.HomeViewHolder;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.ProductFunctionSupport;
import com.solvavia.tracker.data.UpdateScheduler;
import com.solvavia.tracker.data.UserDeviceInfoHelper;
import com.solvavia.tracker.fcm.MyFcmUtils;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.refreshview.XRefreshView;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.MarqueeTextView;
import com.solvavia.tracker.view.ProgressHUD;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTabHome extends Fragment implements HomeListAdapter.ViewCallback,UpdateScheduler.Listener {

    /**
     * Permission names sent together as one request by verifyStoragePermissions.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Checks only the write permission. If it is not granted, asks for both entries of
     * PERMISSIONS_STORAGE with request code 1, and the answer goes to the host activity's
     * onRequestPermissionsResult, not to this fragment. It is called from onCreateView, so the
     * request is made again each time the view is rebuilt while write access is still denied.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }
    /**
     * Created in onCreateView. refresh, snapshotsUpdate and every command callback use it, so none
     * of them may run before the view exists.
     */
    private HomeListAdapter mListAdapter;
    private ListView mListView;
    /**
     * Created on the thread that constructs the fragment. The scheduled check posts through it so
     * that networkCheck, which changes views, runs on that thread's looper rather than on a pool
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Pool for the periodic network check. It lives as long as the fragment and is shut down in
     * onDestroy, not with the view.
     */
    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(3);
    /**
     * Handle of the check scheduled for the current view, cancelled in onDestroyView.
     */
    private ScheduledFuture<?> mNetworkCheckTask;

    private View currentView;
    private XRefreshView refreshView;
    /**
     * Static, so the value outlives any one fragment instance. It seeds the refresh header's
     * last-refresh time in initRefreshView.
     */
    public static long lastRefreshTime;
    /**
     * The one progress indicator managed by showProgressHUD; null means none is showing.
     */
    public ProgressHUD progressHUD;
    /**
     * Offline banner shown or hidden by networkCheck; null until the view is inflated.
     */
    private LinearLayout networkUnablePannel;

    /**
     * Starts the search screen through the host activity, so the result goes to the activity's
     * onActivityResult under request code Constants.SearchImeiFromHomeTab, not to this fragment.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(),SearchActivity.class);
            MainTabHome.this.getActivity().startActivityForResult(intent, Constants.SearchImeiFromHomeTab);
        }
    };

    /**
     * The refresh view and adapter are set up before refresh() runs at the end, because refresh
     * and the callbacks it starts call refreshView.stopRefresh() and mListAdapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_main_tab_home, container, false);

        initRefreshView(currentView);

        ImageView imgHomeSearch = (ImageView) currentView.findViewById(R.id.img_home_search);
        imgHomeSearch.setOnClickListener(searchClickListener);

        mListView = (ListView) currentView.findViewById(R.id.list);
        mListAdapter = new HomeListAdapter(getActivity(),this);
        mListView.setAdapter(mListAdapter);
        mListView.setTextFilterEnabled(true);

        // From here on, UpdateScheduler can push single-device updates into snapshotsReceived,
        // until onDestroy unregisters this fragment.
        UpdateScheduler.instance().registerListener(this);

        networkUnablePannel = (LinearLayout) currentView.findViewById(R.id.network_unable_pannel);
        // The first check runs 10 seconds after creation, and each later one 15 seconds after the
        // previous run ends. The pool thread only posts a Runnable to mHandler, so the view
        // changes happen on the main thread.
        mNetworkCheckTask = mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        networkCheck();
                    }
                });
            }
        }, 10, 15, TimeUnit.SECONDS);

        // First load. When the cache is empty, this fills the list from the database before asking
        // the server.
        refresh();
        Utils.getTrackerNotification(getActivity());
        verifyStoragePermissions(getActivity());
        return currentView;
    }

    /**
     * Scans the cached list in order for the first snapshot whose imei matches, and uses that
     * index as the list row. For imeis [A, B, C], asking for C gives i = 2, so row 2 is checked,
     * selected and scrolled to the top. When nothing matches, i ends equal to the size and the
     * list is left alone. snapshotsUpdate hands this same cached list to the adapter.
     */
    public void setSelection(String imei) {
        List<JSONObject> objects = DataCacheManager.instance().getObjects();
        int i = 0;
        for(;i<objects.size();i++) {
            if(objects.get(i).optString("imei").equals(imei))
                break;
        }
        if(i!=objects.size()) {
            Log.e("TAG",String.valueOf(i));
            mListView.requestFocus();
            mListView.setItemChecked(i, true);
            mListView.setSelection(i);
            mListView.smoothScrollToPositionFromTop(i,0);
        }
    }

    /**
     * Only pull-down refresh is enabled; load-more is off, so onLoadMore stays empty. Each pull
     * calls refresh(), and its paths through the callbacks call stopRefresh() to close the header.
     */
    private void initRefreshView(View v) {
        refreshView = (XRefreshView) v.findViewById(R.id.custom_view);
        refreshView.setPullRefreshEnable(true);
        refreshView.setPullLoadEnable(false);
        refreshView.setHeadTimeVisibilityStatus(View.GONE);
        refreshView.restoreLastRefreshTime(lastRefreshTime);
        refreshView.setAutoRefresh(false);
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The check belongs to this view; onCreateView schedules it again for the next one.
        mNetworkCheckTask.cancel(false);
        super.onDestroyView();
    }

    /**
     * Unregistering the listener and shutting down the pool belong here rather than in
     * onDestroyView, because both outlive a single view. shutdownNow also drops any queued run of
     * the check.
     */
    @Override
    public void onDestroy() {
        UpdateScheduler.instance().unregisterListener(this);
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * Keeps at most one HUD. Showing while one exists does nothing, and hiding always clears the
     * field so the next show creates a new HUD.
     */
    private void showProgressHUD(boolean show) {
        if(show) {
            if(this.progressHUD==null)
                this.progressHUD = ProgressHUD.show(getActivity(),"",true,true);
        } else {
            if(this.progressHUD!=null)
                this.progressHUD.dismiss();
            this.progressHUD = null;
        }
    }

    /**
     * With an empty cache, stored data is shown first. Then the offline banner is updated, and
     * with no network the pull animation is stopped and nothing is requested. Otherwise the device
     * list is fetched; a failed fetch leads to one login and one more fetch, and only that retried
     * path also starts the head icon download. Exceptions are printed and swallowed, which leaves
     * the refresh header as it was.
     */
    public void refresh() {
        try {
            if(DataCacheManager.instance().size()<=0)
                updateDeviceInfoFromDB();

            networkCheck();
            boolean status = Utils.checkNetworkStatus(getActivity(),false);
            if (!status) {
                refreshView.stopRefresh();
                return;
            }
            if(mListView!=null)
                mListView.invalidate();

            // Product capability data is requested on every refresh. updateView asks
            // ProductFunctionSupport per model which buttons and fields apply.
            ProductFunctionSupport.getInstance().getProductSupportFunction(getActivity());
            OpenAPI.instance().getDevice(new OpenAPI.Callback() {
                @Override
                public void callback(OpenAPI.Callback.StatusCode code, String response) {
                    if (code == OpenAPI.Callback.StatusCode.OK) {
                        dealDeviceData(response);
                    } else {
                        // Any non-OK status is handled the same way: log in once, then repeat the
                        // same request.
                        OpenAPI.instance().login(getActivity(), new OpenAPI.Callback() {
                            @Override
                            public void callback(OpenAPI.Callback.StatusCode code, String response) {
                                if (code == OpenAPI.Callback.StatusCode.OK) {
                                    OpenAPI.instance().getDevice(new OpenAPI.Callback() {
                                        @Override
                                        public void callback(OpenAPI.Callback.StatusCode code, String response) {
                                            if (code == OpenAPI.Callback.StatusCode.OK) {
                                                dealDeviceData(response);

                                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                // The flag is stored as true before
                                                // Utils.updateHeadIcon is called. Later passes here
                                                // and in snapshotsUpdate then skip the call for as
                                                // long as the flag stays true.
                                                Boolean downloadingHeadIcon = sp.getBoolean("downloadingHeadIcon",false);
                                                if(!downloadingHeadIcon) {
                                                    sp.edit().putBoolean("downloadingHeadIcon", true).apply();
                                                    Utils.updateHeadIcon(getActivity());
                                                }
                                            } else {
                                                refreshView.stopRefresh();
                                            }
                                        }
                                    });
                                } else {
                                    refreshView.stopRefresh();
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only a response whose code is 0 and that carries a devices array; the -1 default
     * makes a missing code count as a failure. Permissions are stored before the list is rebuilt,
     * so hasPermission covers the new devices when a button is pressed. {"code":0,"devices":[]}
     * still runs snapshotsUpdate, with an empty list. Malformed JSON or another code leaves the
     * cache untouched, and the header is closed in every case.
     */
    private void dealDeviceData(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            int code = responseObj.optInt("code", -1);
            if (code == 0) {
                List<JSONObject> snapshots = new ArrayList<>();
                JSONArray devices = responseObj.optJSONArray("devices");
                if(devices!=null) {
                    for (int i = 0; i < devices.length(); i++) {
                        snapshots.add(devices.getJSONObject(i));
                    }
                    DataCacheManager.instance().setImeiPermissions(snapshots);
                    snapshotsUpdate(snapshots);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        refreshView.stopRefresh();
    }

    /**
     * Offline source of snapshots: reads those stored for the saved user_id. A user_id of 0, which
     * is also the default when none is saved, loads nothing. A null activity, as while the
     * fragment is detached, also skips the load.
     */
    public void updateDeviceInfoFromDB() {
        FragmentActivity l_curActivity = getActivity();
        if(l_curActivity==null){
            Log.i("getPackage","mainhome null");
            return;
        }
        UserDeviceInfoHelper userDeviceInfoHelper = new UserDeviceInfoHelper(l_curActivity);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(l_curActivity);
        Integer user_id = sp.getInt("user_id", 0);
        if(user_id!=0) {
            snapshotsUpdate(userDeviceInfoHelper.getDeviceByUserId(user_id));
        }
    }

    /**
     * Clears the cache and refills it from the given snapshots, then hands the adapter the cache's
     * own list rather than the argument and redraws.
     */
    private void snapshotsUpdate(List<JSONObject> snapshots) {
        DataCacheManager.instance().clear(getActivity(),true);
        DataCacheManager.instance().updateAll(getActivity(),snapshots);

        mListAdapter.refresh(DataCacheManager.instance().getObjects());
        mListAdapter.notifyDataSetChanged();

        // Each snapshot whose row is on screen is rebound at once through updateItemView. Rows
        // outside the visible range are bound when they are drawn.
        for(JSONObject snapshot : snapshots)
            updateItemView(snapshot);

        if(getActivity()!=null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Boolean downloadingHeadIcon = sp.getBoolean("downloadingHeadIcon",false);
            if(!downloadingHeadIcon) {
                sp.edit().putBoolean("downloadingHeadIcon", true).apply();
                Utils.updateHeadIcon(getActivity());
            }
        }
        refreshView.stopRefresh();
    }

    /**
     * Takes a single-device update from UpdateScheduler. ListView.getCount() gives the item count
     * from the last layout, so a mismatch with the adapter's count means the data changed size
     * since that layout.
     */
    @Override
    public void snapshotsReceived(JSONObject snapshot) {
        // The snapshot is stored before the choice below, so both the full redraw and the
        // single-row rebind read the new data.
        DataCacheManager.instance().set(snapshot,getActivity());
        // With no rows laid out, or a device new to the list, the whole list is redrawn.
        if(mListView.getChildCount()==0 || mListView.getCount()!=mListAdapter.getCount()) {
            mListAdapter.notifyDataSetChanged();
        } else {
            List<JSONObject> snapshots = new ArrayList<>();
            snapshots.add(snapshot);
            updateItemView(snapshot);
        }
        refreshView.stopRefresh();
    }

    /**
     * Binds one row from a device snapshot; without a config or a status object, the row is left
     * as it was. The unit and daylight preferences are read on every call, so a change shows at
     * the next bind. Click listeners are attached on every bind, and each button carries this
     * row's imei in R.id.TAG_IMEI. A recycled row that is rebound to another device therefore acts
     * on the new device.
     */
    @Override
    public void updateView(View view,HomeViewHolder holder,JSONObject data) {
        if(data==null) {
            return;
        }

        JSONObject config = null;
        JSONObject status = null;
        try {
            config = data.getJSONObject("config");
            status = data.getJSONObject("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(config==null || status==null)
            return;

        String model = data.optString("model");
        final String imei = data.optString("imei");
        // Title

        try {
            String name = config.optString("name");
            // The name is URL-decoded as UTF-8, so "My%20Car" and "My+Car" both show as "My Car".
            // An empty or missing name clears the field.
            if(name!=null && !name.isEmpty())
                holder.title.detail.setText(URLDecoder.decode(name,"UTF-8"));
            else
                holder.title.detail.setText("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Speed

        holder.speed.caption.setText(R.string.speed);

        // Mileage

        holder.mileage.caption.setText(R.string.distance);

        // Device image

        holder.img_device_icon.setOnClickListener(mOnPhotoClickListener);
        // mOnPhotoClickListener reads this plain tag to find the device whose icon to change; the
        // other buttons use the R.id.TAG_IMEI tag instead.
        holder.img_device_icon.setTag(imei);
        String fileName;
        try {
            // getString throws when imei is absent, which skips the image load instead of loading
            // under an empty name.
            fileName = data.getString("imei");
            Utils.loadImageAsync(holder.img_device_icon, fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // AC Image

        try {
            holder.img_ac_detail.setImageResource(Utils.getACImageResource(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no activity, distances stay in km and daylight saving stays off.
        boolean mileUnit = false;
        Boolean daylight_saving_time;
        if(getActivity()==null) {
            daylight_saving_time = false;
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mileUnit = sp.getBoolean("mMileORKm", false);
            daylight_saving_time = sp.getBoolean("mDaylight_saving_time", false);
        }

        {
            double speed = status.optDouble("speed"); /* speed is km */

            // Mileage arrives in meters: 12345 gives 12.345 km, or that figure divided by
            // Constants.mileDivKm in mile mode, always printed with three decimals.
            double mileage = status.optLong("mileage") * 1.0 / 1000; /* mileage unit is meter */

            holder.mileage.detail.setText(String.format("%.3f %s", mileUnit ? mileage / Constants.mileDivKm : mileage, mileUnit ? "mile" : "km"));

            // Fuel

            holder.fuel.caption.setText(R.string.fuel);
            float curFuelFloat;
            // A negative fuel value is shown as X by getFuel.
            curFuelFloat = (float)status.optDouble("fuel");
            holder.fuel.detail.setText(getFuel(curFuelFloat));

            // Voltage
            holder.alerts.caption.setText(R.string.alerts);
            // Voltage is shown only for models that report it; other models show X.
            if(ProductFunctionSupport.getInstance().isSupportExternalPowerVoltage(model)){
                holder.voltage.detail.setText(status.optDouble("external_power_voltage") + "V");
            }else{
                holder.voltage.detail.setText("X");
            }

            // identify driver
            if (ProductFunctionSupport.getInstance().isSupportBluetoothIdIdentify(model)) {

                // Driver names are joined with semicolons, so drivers A and B show as A;B. The
                // field is left untouched when the model lacks driver identification or the array
                // is empty.
                JSONArray drivers = status.optJSONArray("drivers");
                if (drivers != null && drivers.length() > 0) {
                    String name = "";
                    for (int i = 0; i < drivers.length(); i++) {
                        JSONObject info = drivers.optJSONObject(i);
                        if (null == info)
                            continue;

                        name += info.optString("name");
                        if(i!=drivers.length() - 1)
                            name += ";";
                    }
                    holder.driver.detail.setText(name);
                }
            }

            // Alerts

            if (status.optLong("alerts") == 0) {
                // Zero shows the no-alerts string; any other value is turned into text by
                // Utils.getAlertsDesc.
                holder.alerts.detail.setText(R.string.alerts_no);
            } else {
                holder.alerts.detail.setText(Utils.getAlertsDesc(getActivity(), status.optLong("alerts")));
            }

            // Status

            DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            try {
                // When Utils.isParking returns 1, speed is shown as zero whatever the status
                // holds. Otherwise 1234.5 km/h shows as 1,234.500km/h through the grouping
                // pattern, or is first divided by Constants.mileDivKm in mile mode.
                int isParking = Utils.isParking(data);
                if (isParking == 1) {
                    holder.speed.detail.setText(String.format("0.000 %s", mileUnit ? "mile/h" : "km/h"));
                }else {
                    NumberFormat statisticsFormat = new DecimalFormat("###,###,###,##0.000");
                    holder.speed.detail.setText(statisticsFormat.format(mileUnit ? speed / Constants.mileDivKm : speed) + (mileUnit ? "mile/h" : "km/h"));
                }

                holder.status.detail.setImageResource(Utils.getStatusImageResource(data));
                holder.status.carTime.setText(df.format(new Date(status.optLong("acc_switch_time")+0 * (daylight_saving_time ? 3600000 : 0))));

                /***GPS***/
                holder.gps.detail.setVisibility(View.VISIBLE);
                holder.gps.detail.setImageResource(Utils.getGPSImageResource(status));
                holder.altitude.caption.setText(R.string.str_altitude);
                // A missing altitude defaults to 0 and shows as 0.00m.
                holder.altitude.detail.setText(String.format("%.2fm", status.optDouble("altitude",0)));

                /**Refresh**/
                holder.refresh.caption.setText(R.string.refresh);
                holder.refresh.detail.setText(df.format(new Date(status.optLong("date")+0 * (daylight_saving_time? 3600000:0))));

                /**Address/Coordinate**/
                final MarqueeTextView loc = (MarqueeTextView) holder.location.detail;

                String addr;

                // Addresses are cached under the coordinate's string form, so a repeat of the same
                // position reuses the earlier answer without a network request.
                ReverseGeocoding.Coord coord = new ReverseGeocoding.Coord(status.optDouble("lat"), status.optDouble("lng"));
                String cachedAddress = ReverseGeocoding.cache().get(coord.toString());

                addr = (cachedAddress==null?"":cachedAddress);

                loc.setMovementMethod(LinkMovementMethod.getInstance());
                loc.setText(String.format("%s", addr));

                // A lookup is started only when no address is cached and the network is up. The
                // answer is written into this row's text view when it arrives, and a null answer
                // leaves the blank text.
                if(TextUtils.isEmpty(cachedAddress) && Utils.checkNetworkStatus(getActivity(), false)){
                    loc.setTag(coord);
                    ReverseGeocoding.geocoding(String.valueOf(coord.lat), String.valueOf(coord.lng), "0", String.valueOf(data.opt("imei")), 0, status.optLong("date"), new ReverseGeocoding.Callback() {
                        @Override
                        public void callback(String address) {
                            if (address == null)
                                return;

                            loc.setText(address);
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Lock
            holder.lockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAntitheftedClicked(v);
                }
            });

            holder.lockButton.setTag(R.id.TAG_IMEI, imei);

            // An antithefted_status of 1 means armed; any other value, a missing field included,
            // counts as disarmed.
            boolean antithefted = false;
            int antitheft_status = status.optInt("antithefted_status");
            if(antitheft_status == 1)
                antithefted = true;


            boolean devicedOnline ;
            // Online may arrive as a boolean or as the integer 1; either form counts.
            if (status.optBoolean("online")||(status.optInt("online")==1)) {
                devicedOnline = true;
            } else {
                devicedOnline = false;
            }

            int acc = 0;
            acc = status.optInt("acc");

            // Offline devices and models without antitheft get the grey, disabled button. For an
            // online, supported device, an armed one can be disarmed. A disarmed one can be armed
            // only while acc is 0, and with acc on the button is disabled.
            if(devicedOnline && ProductFunctionSupport.getInstance().isSupportAntitheft(model)){
                if (antithefted) {
                    holder.lockButton.setEnabled(true);
                    holder.lockImg.setImageResource(R.mipmap.ic_arm_disarm_unlock);/*armed(lock) -> disarm(unlock)*/
                } else if (acc == 0) {
                    holder.lockButton.setEnabled(true);
                    holder.lockImg.setImageResource(R.mipmap.ic_arm_disarm_lock);/*disarmed(unlock) -> arm(lock)
                    */
                } else {
                    holder.lockButton.setEnabled(false);
                    holder.lockImg.setImageResource(R.mipmap.ic_arm_disarm_unabled);/*acc on unable to disabled(grey) */
                }
            }else{
                holder.lockButton.setEnabled(false);
                holder.lockImg.setImageResource(R.mipmap.ic_arm_disarm_unabled);
            }

            // Control
            int relay;
            relay = status.optInt("relay");// relay -1 is no data
            // A missing relay field reads as 0 through optInt and shows the engine-off icon. Only
            // an explicit -1 counts as no data and gives the disabled offline icon.
            if(devicedOnline && (relay != -1) && ProductFunctionSupport.getInstance().isSupportFuelCut(model)){
                if (relay == 1) {
                    holder.engineControlButton.setEnabled(true);
                    holder.engineControlImg.setImageResource(R.mipmap.ic_engine_on);
                } else {
                    holder.engineControlButton.setEnabled(true);
                    holder.engineControlImg.setImageResource(R.mipmap.ic_engine_off);
                }
            }else{
                holder.engineControlButton.setEnabled(false);
                holder.engineControlImg.setImageResource(R.mipmap.ic_engine_offline);
            }


            // Tracking
            holder.trackingButton.setTag(R.id.TAG_IMEI, imei);
            holder.trackingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean networkStatus = Utils.checkNetworkStatus(getActivity(), true);
                    if (!networkStatus)
                        return;

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    Boolean mNetEnable = sp.getBoolean("mMapEnable", false);

                    // When Wi-Fi is not connected and the mMapEnable preference is on, the user
                    // must confirm before the map opens; otherwise it opens at once. Both paths
                    // pass the row's imei and a homeORback of "0".
                    if(!checkNetworkConnection() && mNetEnable) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.tips);
                        builder.setMessage(R.string.load_map_confirm);
                        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getActivity(),MapViewActivity.class);
                                intent.putExtra("imei",(String) v.getTag(R.id.TAG_IMEI));
                                intent.putExtra("homeORback","0");
                                startActivity(intent);
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.create().show();
                    }else {
                        Intent intent = new Intent(getActivity(),MapViewActivity.class);
                        intent.putExtra("imei",(String) v.getTag(R.id.TAG_IMEI));
                        intent.putExtra("homeORback","0");
                        startActivity(intent);
                    }

                }
            });

            // Review
            holder.reviewButton.setTag(R.id.TAG_IMEI, imei);
            // Review needs only the imei and runs no network or permission check before opening.
            holder.reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),ReviewSelectActivity.class);
                    intent.putExtra("imei",(String) v.getTag(R.id.TAG_IMEI));
                    startActivity(intent);
                }
            });

            // Clear Alerts
            holder.clearAlertsButton.setTag(R.id.TAG_IMEI, imei);
            // The clear button is usable only while alerts is nonzero. onClickClearAlerts sets
            // alerts to 0 on success, so the following redraw disables it.
            if (status.optLong("alerts") == 0) {
                holder.clearAlertsButton.setEnabled(false);
                holder.clearAlertsImg.setImageResource(R.mipmap.ic_alarm_light_grey);
            } else {
                holder.clearAlertsButton.setEnabled(true);
                holder.clearAlertsImg.setImageResource(R.mipmap.ic_alarm_heavy_grey);
            }

            holder.clearAlertsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean networkStatus = Utils.checkNetworkStatus(getActivity(), true);
                    if (!networkStatus)
                        return;
                    String curImei = (String) v.getTag(R.id.TAG_IMEI);
                    onClickClearAlerts(curImei);
                }
            });

            // Engine control
            holder.engineControlButton.setTag(R.id.TAG_IMEI, imei);
            holder.engineControlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRelayClicked(v);
                }
            });
        }
    }

    /**
     * Negative values give X. Others keep one decimal with L appended, so 12.0 becomes 12.0L and
     * 7.25 becomes 7.2L under DecimalFormat's default half-even rounding.
     */
    private String getFuel(float fuelFloat) {
        return fuelFloat<0?"X":new DecimalFormat("###0.0").format(fuelFloat)+"L";
    }

    /**
     * Rebinds one row in place. A negative position means the adapter does not hold the snapshot,
     * so the whole list is redrawn. A row outside the visible range is skipped, because it is
     * bound when scrolled in. Child views count from the first visible row: position 7 with row 5
     * first on screen is child 2.
     */
    private void updateItemView(JSONObject snapshot) {
        int position = mListAdapter.getPosition(snapshot);
        if(position<0)
            mListAdapter.notifyDataSetChanged();
        else {
            int first = mListView.getFirstVisiblePosition();
            int last = mListView.getLastVisiblePosition();
            if(position<first || position>last)
                return;
            View view = mListView.getChildAt(position-first);
            if(view!=null) {
                HomeViewHolder holder = (HomeViewHolder) view.getTag();
                updateView(view, holder, snapshot);
            }
        }
    }

    /**
     * Opens the icon dialog for the imei stored as the tapped view's plain tag.
     */
    private View.OnClickListener mOnPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String curIMEI = (String) v.getTag();
            DeviceIconDialog.Builder builder = new DeviceIconDialog.Builder(getActivity());
            builder.setCurImei(curIMEI);
            builder.create().show();
        }
    };

    /**
     * Checks run in order: a demo account does nothing, no network does nothing, and a missing
     * permission for the device shows a toast. The command sent is the opposite of the cached
     * state: status 1 sends disarm, and anything else sends arm. An imei not found in the cache
     * does nothing.
     */
    private void onAntitheftedClicked(View v) {
        if (Utils.checkIsDemoAccount(getActivity()))
            return;

        boolean networkStatus = Utils.checkNetworkStatus(getActivity(), true);
        if (!networkStatus)
            return;

        String imei = (String) v.getTag(R.id.TAG_IMEI);
        boolean hasPermission = DataCacheManager.instance().hasPermission(imei);
        if(!hasPermission) {
            Toast.makeText(getActivity(),R.string.str_have_no_permission,Toast.LENGTH_SHORT).show();
            return;
        }

        final JSONObject snapshot = DataCacheManager.instance().getByImei(imei);
        boolean antithefted = false;
        if (snapshot != null) {
            final long device_id = snapshot.optLong("id");
            JSONObject status = null;
            try {
                status = snapshot.getJSONObject("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(status != null && status.optInt("antithefted_status") == 1)
                antithefted = true;
            doSwitchAntithefted(imei, snapshot, !antithefted);
        }
    }

    /**
     * Sends the arm or disarm command under a progress dialog. Code 0 stores the new
     * antithefted_status in the cached snapshot and redraws, -3 reports a timeout, and any other
     * code reports a failure. A non-OK transport status leads to one login and one retry; a failed
     * login or retry reports a failure.
     */
    private void doSwitchAntithefted(final String imei, final JSONObject snapshot,final boolean armed) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getText(armed ? R.string.arm : R.string.disarm), getText(R.string.wait));
        OpenAPI.instance().switchAntithefted(imei, armed, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode code, String response) {
                if (code == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int respCode = jsonObject.optInt("code", -1);
                        if (respCode == 0) {
                            progressDialog.dismiss();
                            // The cached snapshot is edited in place, so the redraw shows the new
                            // state before the next server update arrives.
                            snapshot.getJSONObject("status").put("antithefted_status",armed?1:0);

                            mListAdapter.notifyDataSetChanged();
                        } else if (respCode == -3) {
                            progressDialog.dismiss();
                            popupConfirmDialog(armed ? R.string.arm : R.string.disarm, R.string.error_timeout);
                        } else {
                            progressDialog.dismiss();
                            popupConfirmDialog(armed ? R.string.arm : R.string.disarm, R.string.error_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    OpenAPI.instance().login(getActivity(), new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode code, String response) {
                            if (code == OpenAPI.Callback.StatusCode.OK) {
                                OpenAPI.instance().switchAntithefted(imei, armed, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode code, String response) {
                                        if (code == OpenAPI.Callback.StatusCode.OK) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                int respCode = jsonObject.optInt("code", -1);
                                                if (respCode == 0) {
                                                    progressDialog.dismiss();
                                                    snapshot.getJSONObject("status").put("antithefted_status", armed ? 1 : 0);
                                                    mListAdapter.notifyDataSetChanged();
                                                } else if (respCode == -3) {
                                                    progressDialog.dismiss();
                                                    popupConfirmDialog(armed ? R.string.arm : R.string.disarm, R.string.error_timeout);
                                                } else {
                                                    progressDialog.dismiss();
                                                    popupConfirmDialog(armed ? R.string.arm : R.string.disarm, R.string.error_fail);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            progressDialog.dismiss();
                                            popupConfirmDialog(armed ? R.string.arm : R.string.disarm, R.string.error_fail);
                                        }
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                                popupConfirmDialog(armed ? R.string.arm : R.string.disarm, R.string.error_fail);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * True only when the Wi-Fi network is connected; mobile data does not count.
     */
    public boolean checkNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * Uses the same guards, in the same order, as onAntitheftedClicked. A relay of 1 is taken as
     * immobilized, so the dialog offers mobilize; otherwise it offers immobilize. The device
     * password typed in the dialog is sent with the command, and an empty entry closes the dialog
     * without sending.
     */
    private void onRelayClicked(View v) {
        if (Utils.checkIsDemoAccount(getActivity()))
            return;

        boolean networkStatus = Utils.checkNetworkStatus(getActivity(), true);
        if (!networkStatus)
            return;

        final String imei = (String) v.getTag(R.id.TAG_IMEI);
        boolean hasPermission = DataCacheManager.instance().hasPermission(imei);
        if(!hasPermission) {
            Toast.makeText(getActivity(),R.string.str_have_no_permission,Toast.LENGTH_SHORT).show();
            return;
        }

        final JSONObject snapshot = DataCacheManager.instance().getByImei(imei);
        if (snapshot != null) {
            final long device_id = snapshot.optLong("id");
            boolean isImmobilized = false;
            JSONObject status = null;
            try {
                status = snapshot.getJSONObject("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(status!=null) {
                if (status.optInt("relay") == 1) {
                    isImmobilized = true;
                }
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(isImmobilized?R.string.mobilize:R.string.immobilize);
            alert.setMessage(R.string.input_device_password);

            final EditText input = new EditText(getActivity());
            // The password variation masks the typed characters.
            input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            alert.setView(input);

            final boolean immobilize = !isImmobilized;
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                    String password = input.getText().toString();
                    if(!TextUtils.isEmpty(password))
                        doSwitchRelay(snapshot,imei,password,immobilize);
                }});
            alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {

                }});
            alert.show();
        }
    }

    /**
     * Sends the relay command with the device password. Code 0 stores the new relay value in the
     * cached status and redraws, -2 means the password did not match, -3 means a timeout, and any
     * other code means a failure. As with arming, a non-OK transport status leads to one login and
     * one retry.
     */
    private void doSwitchRelay(final JSONObject snapshot,final String imei,final String password,final boolean immobilize) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getText(immobilize ? R.string.immobilize : R.string.mobilize), getText(R.string.wait));
        OpenAPI.instance().switchRelay(imei, password,immobilize, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode code, String response) {
                if (code == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int respCode = jsonObject.optInt("code", -1);
                        if (respCode == 0) {
                            progressDialog.dismiss();
                            snapshot.getJSONObject("status").put("relay",immobilize?1:0);

                            mListAdapter.notifyDataSetChanged();
                        } else if (respCode == -2) {
                            progressDialog.dismiss();
                            popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_password_mismatch);
                        } else if (respCode == -3) {
                            progressDialog.dismiss();
                            popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_timeout);
                        } else {
                            progressDialog.dismiss();
                            popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    OpenAPI.instance().login(getActivity(), new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode code, String response) {
                            if (code == OpenAPI.Callback.StatusCode.OK) {
                                OpenAPI.instance().switchRelay(imei, password,immobilize, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode code, String response) {
                                        if (code == OpenAPI.Callback.StatusCode.OK) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                int respCode = jsonObject.optInt("code", -1);
                                                if (respCode == 0) {
                                                    progressDialog.dismiss();
                                                    snapshot.getJSONObject("status").put("relay",immobilize?1:0);

                                                    mListAdapter.notifyDataSetChanged();
                                                } else if (respCode == -2) {
                                                    progressDialog.dismiss();
                                                    popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_password_mismatch);
                                                } else if (respCode == -3) {
                                                    progressDialog.dismiss();
                                                    popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_timeout);
                                                } else {
                                                    progressDialog.dismiss();
                                                    popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_fail);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            progressDialog.dismiss();
                                            popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_fail);
                                        }
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                                popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_fail);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server to clear the device's alerts. On code 0 the cached alerts value becomes 0,
     * so the redraw shows the no-alerts string and disables the clear button. Other codes close
     * the dialog with no message, and a non-OK status leads to one login and one retry.
     */
    private void onClickClearAlerts(final String imei) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getText(R.string.wait));
        OpenAPI.instance().clearDeviceAlarm(imei, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode code, String response) {
                if (code == OpenAPI.Callback.StatusCode.OK) {
                    // Because the dialog is closed before parsing, a malformed response still
                    // leaves no dialog on screen.
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int respCode = jsonObject.optInt("code", -1);

                        if (respCode == 0) {
                            JSONObject snapshot = DataCacheManager.instance().getByImei(imei);
                            snapshot.getJSONObject("status").put("alerts", 0l);
                            mListAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    OpenAPI.instance().login(getActivity(), new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode code, String response) {
                            if (code == OpenAPI.Callback.StatusCode.OK) {
                                OpenAPI.instance().clearDeviceAlarm(imei, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode code, String response) {
                                        progressDialog.dismiss();
                                        if (code == OpenAPI.Callback.StatusCode.OK) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                int respCode = jsonObject.optInt("code", -1);

                                                if (respCode == 0) {
                                                    JSONObject snapshot = DataCacheManager.instance().getByImei(imei);
                                                    snapshot.getJSONObject("status").put("alerts", 0l);
                                                    mListAdapter.notifyDataSetChanged();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Message box with only an OK button; the null listener makes OK simply close it.
     */
    private void popupConfirmDialog(int title, int msg) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Runs on the main thread, from refresh and from the scheduled task. A detached fragment has
     * no activity, so the check returns early. When online, it hides the banner and sets the push
     * alias to TFT followed by the saved user_id, which gives TFT-1 when no id is saved. When
     * offline, it shows the banner.
     */
    private void networkCheck() {
        FragmentActivity l_curActivity=getActivity();
        if(l_curActivity==null)
        {
            Log.e("networkCheck", "getActivity null");
            return;
        }

        boolean status = Utils.checkNetworkStatus(getActivity(),false);

        if (status) {
            if(networkUnablePannel!=null)
                networkUnablePannel.setVisibility(View.GONE);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int user_id;
            user_id = sp.getInt("user_id",-1);
            MyFcmUtils.setAlias("TFT"+user_id);
        } else {
            if(networkUnablePannel!=null)
                networkUnablePannel.setVisibility(View.VISIBLE);
        }
    }

}
