/*
 * Shows one tracked object on a map fragment and lets the user search objects, change the map
 * layer, follow an object, open a review screen and send arm or engine relay commands. onCreate
 * picks the object from the "imei" extra, or the first cached one, builds the map fragment with
 * its status icons and sets up a custom action bar. Between onPostCreate and onDestroy the
 * activity is registered with the update scheduler, so each snapshot goes to the fragment,
 * refreshes the control panel for the shown imei and feeds tracking for the followed imei. Command
 * clicks check the demo account, the network and the permission, call the remote API, retry once
 * after a fresh login, and write the new state into the cached object.
 */
package com.solvavia.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.UpdateScheduler;
import com.solvavia.tracker.map.BaseMapFragment;
import com.solvavia.tracker.map.MapViewFragmentInteractionListener;
import com.solvavia.tracker.map.osm.MyTileSourceManager;
import com.solvavia.tracker.map.osm.OSMFragment;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ControlPanel;
import com.solvavia.tracker.view.PickViewPopupWindow;
import com.solvavia.tracker.view.ProgressHUD;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the map fragment's callback target (control panel, tracking and review clicks) and
 * as a scheduler listener that receives live snapshots.
 */
public class MapViewActivity extends AppCompatActivity implements MapViewFragmentInteractionListener, UpdateScheduler.Listener {

    /**
     * Request code for the storage permission prompt; verifyLocalStoragePermissions passes the
     * same value when it asks for location.
     */
    private static final int REQUEST_EXTERNAL_STORAGE=1;
    /**
     * Read and write storage are requested together in one prompt.
     */
    private static String[] PERMISSIONS_STORAGE=new String[]{"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};

    private ImageView leftImageButton;
    private ActionBar actionBar;
    private BaseMapFragment mMapFragment;
    private Button mFindButton;
    private Button mSwitchMap;

    /**
     * Holds the HUD while it is shown and is null otherwise, so showProgressHUD never stacks a
     * second one.
     */
    private ProgressHUD mProgressHUD;

    /**
     * Starts as the intent's "imei" extra, and initMapFragment replaces it with the imei of the
     * object actually shown; snapshotsReceived compares snapshots against it to decide when to
     * refresh the control panel buttons.
     */
    private String imei;

    /**
     * While this is false, mTrackingImei is "" and no snapshot is passed on as tracking data.
     */
    private boolean isTracking = false;
    private String mTrackingImei;

    /**
     * Opens the picker preset to the saved map type, or Google street when none is saved; the
     * choice comes back through onActivityResult.
     */
    private View.OnClickListener mSwitchMapClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Same preference key that onActivityResult writes, so the picker always opens on the
            // last chosen layer.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapViewActivity.this);
            String type = prefs.getString("map_type", MyTileSourceManager.MAP_TYPE_KEY_GOOGLE_STREET);
            Intent it = new Intent(MapViewActivity.this, PickViewPopupWindow.class);
            it.putExtra("map_type", type);
            startActivityForResult(it, 9);
        }
    };

    /**
     * Only the write permission is checked, but both storage permissions are requested when it is
     * missing; the prompt is asynchronous and the method returns at once.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission= ActivityCompat.checkSelfPermission(activity,"android.permission.WRITE_EXTERNAL_STORAGE");
        if(permission!= PackageManager.PERMISSION_GRANTED){
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_map_view);

       Intent intent = this.getIntent();
       // May be null or empty; initMapFragment then falls back to the first cached object.
       imei = intent.getStringExtra("imei");
       // Must run before mTrackingImei is set, because initMapFragment can replace imei; tracking
       // then starts on the object that is actually shown.
       this.initMapFragment();

        // Tracking is on by default for the shown object.
        mTrackingImei = imei;
        isTracking = true;

        this.initActionBar(intent);
        verifyStoragePermissions(this);
    }
   /**
    * The findViewById calls below only find the action bar's buttons because setCustomView has
    * already attached the inflated layout to the window.
    */
   private void initActionBar(Intent intent){
       actionBar =getSupportActionBar();
       View view = getLayoutInflater().inflate(R.layout.action_bar,null);
       actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
       actionBar.setDisplayShowCustomEnabled(true);
       actionBar.setCustomView(view);
       leftImageButton = findViewById(R.id.left_id);
       leftImageButton.setOnClickListener(myOnClickListener);

       // The caller must supply "homeORback": a missing extra gives null here and equals throws.
       // "0" changes only the icon to a back arrow; in every case the button finishes the
       // activity.
       if (intent.getStringExtra("homeORback").equals("0")){

           leftImageButton.setImageResource(R.mipmap.ic_kkback);

       }

       mFindButton = findViewById(R.id.button_find_vehicle);
       mFindButton.setOnClickListener(mButtonFindClickListener);
       mSwitchMap = (Button) findViewById(R.id.button_switch_map);
       mSwitchMap.setOnClickListener(mSwitchMapClickListener);

       ImageView search = (ImageView) this.findViewById(R.id.img_home_search);

       search.setOnClickListener(searchClickListener);
   }


    /**
     * The chosen object comes back through onActivityResult and is recognised there by the result
     * code Constants.SearchCode.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(MapViewActivity.this, SearchActivity.class);
            startActivityForResult(intent, Constants.SearchCode);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code each screen returns, not on the request code. For example, a
        // search result carrying imei "X" selects X's overlay on the map.
        if (Constants.SearchCode == resultCode) {

            String imei = data.getStringExtra("imei");
            this.mMapFragment.selectOverlay(imei);
        } else if (PickViewPopupWindow.CHOOSE_MAP_TYPE_CODE == resultCode) {
            // A missing extra gives -1 and fails the range check, as does an index past
            // MAP_TYPE_KEY; in both cases nothing is switched or saved.
            int mapTypeIndex = data.getIntExtra("map_type_index", -1);
            if (mapTypeIndex >= 0 && mapTypeIndex < MyTileSourceManager.MAP_TYPE_KEY.length) {
                String mapType = MyTileSourceManager.MAP_TYPE_KEY[mapTypeIndex];
                if (mMapFragment != null) {
                    mMapFragment.switchMapLayer(mapType);
                }
                // Saved so the next picker opens on this layer (see mSwitchMapClickListener).
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("map_type", mapType);
                editor.apply();
            }
        }
    };

    /**
     * Falls back to the first cached object when imei is null, empty or not in the cache, so at
     * least one cached object is assumed. imei then becomes that object's.
     */
    private void initMapFragment() {
        // use the object of the requested imei, or the first cached one
        JSONObject object = null;
        // Linear scan over the cache in which the first object whose "imei" string matches exactly
        // wins; a null or empty imei skips the scan.
        if (imei != null && !imei.isEmpty()) {
            List<JSONObject>objects= DataCacheManager.instance().getObjects();
            for (JSONObject obj : objects) {
                if (obj.optString("imei").equals(imei)){
                    object = obj;
                    break;
                }
            }
        }
        if (object == null) {
            object = DataCacheManager.instance().get(0);
            imei = object.optString("imei");
        }

        // The fragment gets the imei of the object actually chosen, which this.imei now is.
        mMapFragment = OSMFragment.newInstance(object.optString("imei"), this.getArmStatusImg(object), this.getEngineStatusImg(object));
        // Replaces whatever fragment sits in R.id.content, so only one map fragment is attached.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, mMapFragment).commit();
    }


    /**
     * Any missing "status" object throws JSONException, and the offline engine icon is returned
     * instead. Online counts as 1 when "online" is boolean true or int 1, so {"online":1} gives 1
     * and {"online":false} gives 0; optBoolean alone would read the int 1 as false.
     */
    private int getEngineStatusImg(JSONObject object) {
        try {
            JSONObject status = object.getJSONObject("status");
            // A missing "relay" reads as 0 through optInt.
            return Utils.getEngineStatusImg(object.optString("model"), status.optInt("relay"), status.optBoolean("online") || status.optInt("online") == 1 ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return R.mipmap.ic_engine_offline;
    }

    /**
     * Same online rule as getEngineStatusImg; a missing "status" gives the disarm-unabled icon.
     */
    private int getArmStatusImg(JSONObject object) {
        try {
            JSONObject status = object.getJSONObject("status");
            // A missing "antithefted_status" or "acc" reads as 0.
            return Utils.getArmStatusImg(object.optString("model"), status.optInt("antithefted_status"), status.optInt("acc"), status.optBoolean("online") || status.optInt("online") == 1 ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return R.mipmap.ic_arm_disarm_unabled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Dropping saved fragment state stops the support library from restoring the old map
            // fragment on recreation, so the fresh one built by initMapFragment is the only one.
            outState.remove("android:support:fragments");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registering after onCreate means mMapFragment already exists when the first snapshot
        // arrives; the listener stays registered while paused, until onDestroy.
        UpdateScheduler.instance().registerListener(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering must come before the fragment is cleared, since snapshotsReceived
        // dereferences mMapFragment without a null check.
        UpdateScheduler.instance().unregisterListener(this);
        mMapFragment = null;
        super.onDestroy();
    }


    @Override
    public void snapshotsReceived(JSONObject snapshot) {
        mMapFragment.newSnapshotReceived(snapshot);
        String imei = snapshot.optString("imei");
        JSONObject obj = null;
        if(imei.equals(this.imei)){
            obj = snapshot;
        }

        if (obj != null) {
            int armStatusImg = getArmStatusImg(obj);
            int engineStatusImg = getEngineStatusImg(obj);
            mMapFragment.setControlPanelBtnStatus(armStatusImg, engineStatusImg);
        }

        // The isTracking guard matters because mTrackingImei is "" when off, and optString gives
        // "" for a snapshot without an "imei".
        if (isTracking && mTrackingImei.equals(imei)) {
            mMapFragment.trackingReceived(snapshot);
        }

    }
    @Override
    public void onTrackingClicked(String imei) {
        

        if (mTrackingImei.equals(imei)) {
            mTrackingImei = "";
            isTracking = false;
        } else {
            mTrackingImei = imei;
            isTracking = true;
        }
    }

    @Override
    public void reviewRequest(String imei) {
        Intent intent = new Intent(this, ReviewSelectActivity.class);
        intent.putExtra("imei",imei);
        // "0" makes the review screen's action bar show a back button, the same convention
        // initActionBar reads.
        intent.putExtra("homeORback","0");
        this.startActivity(intent);
    }



    /**
     * The left action bar button always closes this screen.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id==R.id.left_id){
                finish();
            }

        }
    };


    @Override
    public void onAntitheftedClicked(ControlPanel controlPanel) {
        if (Utils.checkIsDemoAccount(this)) {
            return;
        }
        if (!Utils.checkNetworkStatus(this,true)) {

            return;
        }

        // The imei comes from the tag on the panel's layout, not from this.imei, so it acts on
        // whichever object's panel was clicked.
        final String imei = (String)controlPanel.layout().getTag(R.id.TAG_IMEI);

        if (!DataCacheManager.instance().hasPermission(imei)) {
            //permission denied
            Toast toast =  Toast.makeText(this, R.string.str_have_no_permission,Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // An object missing from the cache makes the click do nothing.
        final JSONObject obj = DataCacheManager.instance().getByImei(imei);
        if (obj != null) {
            final long objectId = obj.optLong("id");
            try {
                JSONObject status = obj.getJSONObject("status");
                int armStatus = Utils.getArmStatus(obj.optString("model"), status.optInt("antithefted_status"), status.optInt("acc"), status.optBoolean("online") || status.optInt("online") == 1 ? 1 : 0);
                // -1 stops without any message. Otherwise status 0 sends arm=false and any other
                // value sends arm=true.
                if (armStatus == -1) {

                    return;
                }
                final boolean arm = armStatus == 0;

                doSwitchAntithefted(controlPanel,imei, arm ? false : true);


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    @Override
    public void onRelayClicked(final ControlPanel controlPanel) {

        if (Utils.checkIsDemoAccount(this)) {
            return;
        }
        if (!Utils.checkNetworkStatus(this,true)) {
            return;
        }

        final String imei = (String)controlPanel.layout().getTag(R.id.TAG_IMEI);

        if (!DataCacheManager.instance().hasPermission(imei)) {
            //permission denied
            Toast toast =  Toast.makeText(this, R.string.str_have_no_permission,Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        final JSONObject obj = DataCacheManager.instance().getByImei(imei);
        if (obj != null) {
            final long objectId = obj.optLong("id");
            try {
                JSONObject status = obj.getJSONObject("status");
                int engineStatus = Utils.getEngineStatus(obj.optString("model"), status.optInt("relay"), status.optBoolean("online") || status.optInt("online") == 1 ? 1 : 0);
                // -1 stops silently. Engine status 0 sets immobilize to true, which titles the
                // dialog "mobilize" and sends immobilize=false; status 1 does the reverse.
                if (engineStatus == -1) {

                    return;
                }
                final boolean immobilize = engineStatus == 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(MapViewActivity.this);
                builder.setTitle(immobilize ? R.string.mobilize : R.string.immobilize);
                builder.setMessage(R.string.input_device_password);
                final EditText input = new EditText(MapViewActivity.this);
                // The class and variation flags combine to give a masked text field.
                input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = input.getText().toString();
                        // An empty password closes the dialog without sending anything.
                        if (TextUtils.isEmpty(password)) {
                            return;
                        }
                        doSwitchRelay(controlPanel,imei, password, immobilize ? false : true);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });

                    builder.show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void doSwitchAntithefted(final ControlPanel controlPanel, final String imei, final boolean arm) {
        // The dialog is dismissed in each result branch below; a JSONException in a callback only
        // prints the stack trace.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getText(arm ? R.string.arm : R.string.disarm), getText(R.string.wait));
        // A non-OK transport status leads to a login followed by exactly one retry with the same
        // arguments; a failed login or a failed retry shows the generic failure message.
        OpenAPI.instance().switchAntithefted(imei, arm, new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode code, String response) {
                if (code == StatusCode.OK) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A missing "code" reads as -1 and falls into the generic failure branch;
                        // -3 shows the timeout message.
                        int respCode = obj.optInt("code", -1);
                        if (respCode == 0) {
                            progressDialog.dismiss();
                            // The cached object is changed in place (arm=true writes 1, false
                            // writes 0), so the next click reads the new state before any snapshot
                            // arrives.
                            JSONObject cachedObj = DataCacheManager.instance().getByImei(imei);
                            JSONObject status = cachedObj.getJSONObject("status");
                            status.put("antithefted_status", arm ? 1 : 0);
                            // Icons follow the sent value: arm=true shows the unlock icon and
                            // arm=false shows the lock icon.
                            controlPanel.setArmImg(arm ? R.mipmap.ic_arm_disarm_unlock : R.mipmap.ic_arm_disarm_lock);
                        } else if (respCode == -3) {
                            progressDialog.dismiss();
                            popupConfirmDialog(arm ? R.string.arm : R.string.disarm, R.string.error_timeout);
                        } else {
                            progressDialog.dismiss();
                            popupConfirmDialog(arm ? R.string.arm : R.string.disarm, R.string.error_fail);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The retry below repeats the success, timeout and failure handling of the
                    // first attempt.
                    OpenAPI.instance().login(MapViewActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode code, String response) {
                            if (code == StatusCode.OK) {
                                OpenAPI.instance().switchAntithefted(imei, arm, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode code, String response) {
                                        if (code == StatusCode.OK) {
                                            try {
                                                JSONObject obj = new JSONObject(response);
                                                int respCode = obj.optInt("code", -1);
                                                if (respCode == 0) {
                                                    progressDialog.dismiss();
                                                    JSONObject cachedObj = DataCacheManager.instance().getByImei(imei);
                                                    JSONObject status = cachedObj.getJSONObject("status");
                                                    status.put("antithefted_status", arm ? 1 : 0);
                                                    controlPanel.setArmImg(arm ? R.mipmap.ic_arm_disarm_unlock : R.mipmap.ic_arm_disarm_lock);
                                                } else if (respCode == -3) { //ETIMEDOUT
                                                    progressDialog.dismiss();
                                                    popupConfirmDialog(arm ? R.string.arm : R.string.disarm, R.string.error_timeout);
                                                } else {
                                                    progressDialog.dismiss();
                                                    popupConfirmDialog(arm ? R.string.arm : R.string.disarm, R.string.error_fail);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            progressDialog.dismiss();
                                            popupConfirmDialog(arm ? R.string.arm : R.string.disarm, R.string.error_fail);
                                        }
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                                popupConfirmDialog(arm ? R.string.arm : R.string.disarm, R.string.error_fail);
                            }
                        }
                    });
                }
            }
        });
    }


    private void doSwitchRelay(final ControlPanel controlPanel, final String imei, final String password, final boolean immobilize) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, getText(immobilize ? R.string.immobilize : R.string.mobilize), getText(R.string.wait));
        // Same flow as doSwitchAntithefted, with the password passed through and one more response
        // code.
        OpenAPI.instance().switchRelay(imei, password, immobilize, new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode code, String response) {
                if (code == StatusCode.OK) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        int respCode = obj.optInt("code", -1);
                        if (respCode == 0) {
                            progressDialog.dismiss();
                            JSONObject cachedObj = DataCacheManager.instance().getByImei(imei);
                            JSONObject status = cachedObj.getJSONObject("status");
                            // immobilize=true writes relay 1 and shows the engine-on icon; false
                            // writes 0 and shows engine-off.
                            status.put("relay", immobilize ? 1 : 0);
                            controlPanel.setMobilizeImg(immobilize ? R.mipmap.ic_engine_on : R.mipmap.ic_engine_off);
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
                    // The login and single retry behave as in doSwitchAntithefted.
                    OpenAPI.instance().login(MapViewActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode code, String response) {
                            if (code == StatusCode.OK) {
                                OpenAPI.instance().switchRelay(imei, password, immobilize, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode code, String response) {
                                        if (code == StatusCode.OK) {
                                            try {
                                                JSONObject obj = new JSONObject(response);
                                                int respCode = obj.optInt("code", -1);
                                                if (respCode == 0) {
                                                    progressDialog.dismiss();
                                                    JSONObject cachedObj = DataCacheManager.instance().getByImei(imei);
                                                    JSONObject status = cachedObj.getJSONObject("status");
                                                    status.put("relay", immobilize ? 1 : 0);
                                                    controlPanel.setMobilizeImg(immobilize ? R.mipmap.ic_engine_on : R.mipmap.ic_engine_off);
                                                } else if (respCode == -2) {
                                                    progressDialog.dismiss();
                                                    popupConfirmDialog(immobilize ? R.string.immobilize : R.string.mobilize, R.string.error_password_mismatch);
                                                } else if (respCode == -3) { //ETIMEDOUT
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


    private View.OnClickListener mButtonFindClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without both location permissions this tap only triggers the prompt, and the user
            // must tap again after granting.
            if (MapViewActivity.this.verifyLocalStoragePermissions(MapViewActivity.this)){
                Intent it = new Intent(MapViewActivity.this, FindingActivity.class);
                // Passes the followed imei, which is "" when tracking is off.
                it.putExtra("selectedImei", mTrackingImei);
                MapViewActivity.this.startActivity(it);
            }
        }

    };


    /**
     * Returns true only when both fine and coarse location are granted; otherwise it starts the
     * asynchronous prompt and returns false at once.
     */
    public boolean verifyLocalStoragePermissions(Activity activity) {

        // Check if we have location permission
        int fineLocatoinPermission = ContextCompat.checkSelfPermission(activity,
                "android.permission.ACCESS_FINE_LOCATION");
        int coarseLocationPermission = ContextCompat.checkSelfPermission(activity,
                "android.permission.ACCESS_COARSE_LOCATION");

        if (fineLocatoinPermission != PackageManager.PERMISSION_GRANTED
                || coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }else {
            return true;
        }
    }


    /**
     * Informational dialog whose single button just dismisses it; this overload takes literal
     * strings.
     */
    private void popupConfirmDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Resource-id overload used by the command callbacks, with a localized OK label.
     */
    private void popupConfirmDialog(int title, int message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * show=true builds a HUD only if none exists; show=false dismisses any current HUD and clears
     * the field so the next show builds a new one.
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
