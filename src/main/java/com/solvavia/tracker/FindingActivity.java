/*
 * Shows the tracked devices as markers over a live back-camera preview, with an OSM map pane and a
 * distance filter slider. onCreate restores the filter distance from shared preferences and builds
 * one hidden icon and label per cached device object, keyed by its imei string. Callers then feed
 * location fixes to locationReceived, which stores each map marker's distance and resets the
 * per-marker resize flags. After that they feed heading updates to azimuthChanged, which places,
 * resizes or hides each marker. The expand button toggles the camera and map pane, and the
 * navigate button hands the selected device's coordinates to a maps app.
 */
package com.solvavia.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.map.MapUtils;
import com.solvavia.tracker.map.osm.OSMFindingFragment;
import com.solvavia.tracker.util.Utils;

import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class FindingActivity extends FragmentActivity implements SurfaceHolder.Callback{

    private static final double MIN_INDICATOR_SIZE = 5.0;
    /**
     * Used in two ways: as pixels held back when spreading indicators vertically in
     * initIndicators, and as the change in km past which azimuthChanged resizes an indicator.
     */
    private static final double MAX_INDICATOR_SIZE = 100.0;
    private static final double MIN_FILTER_DISTANCE = 1000.0;
    private static final double MAX_FILTER_DISTANCE = 5000000.0;
    /**
     * Floor for the filter distance in km. Stored or slider values at or below it are raised to
     * it, so 0 and 1 both become 1 km.
     */
    private static final int DEFAULT_FILTER_DISTANCE = 1;
    /**
     * Height of the indicator band in dp; getPreviewHeight converts it to pixels.
     */
    private static final int PREVIEW_HEIGHT_DPI = 240;
    /**
     * Flipped by the expand button. It decides whether the camera preview runs in onResume and
     * onPause, and whether azimuthChanged shows indicators at all.
     */
    private boolean mIsExpanded;
    private ImageView mBackButton;
    private ImageView mExpandButton;
    private SurfaceView mSurfaceView;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private AbsoluteLayout mIndicatorContainer;
    /**
     * Indicator icons keyed by the imei string; a marker whose title has no entry here is skipped
     * by the positioning code.
     */
    private HashMap<String, ImageView> mIndicators;
    private HashMap<String, TextView> mLabels;
    private Fragment mMapFragment;
    /**
     * Latest distance in metres per imei, written by locationReceived and read unboxed by
     * azimuthChanged.
     */
    private HashMap<String, Double> mDistances;
    /**
     * Distance in metres seen by the previous azimuthChanged call, used only to decide whether a
     * jump is large enough to resize.
     */
    private HashMap<String, Double> mOldDistances;
    /**
     * Device the navigate button targets, from the "selectedImei" intent extra or setSelectedImei;
     * it may be null.
     */
    private String curImei;
    private Button naviBtn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_finding);
        mSurfaceView = (SurfaceView) findViewById(R.id.surface_view);

        mSurfaceView.getHolder().addCallback(this);

        mIndicatorContainer = (AbsoluteLayout) findViewById(R.id.indicator_container);
        mapFL = (FrameLayout) findViewById(R.id.surface_parent_frame);
        mapSpaceLL = (LinearLayout) findViewById(R.id.map_space_ll);
        viewSpace = (View) findViewById(R.id.view_space);
        mBackButton = (ImageView) findViewById(R.id.button_back);
        mExpandButton = (ImageView) findViewById(R.id.button_expand);
        mBackButton.setOnClickListener(mButtonOnClickListener);
        mExpandButton.setOnClickListener(mButtonOnClickListener);
        myFilterDistanceText = (TextView) findViewById(R.id.filter_distance_text_view);
        myFilterDistanceText1 = (TextView) findViewById(R.id.filter_distance_text_view1);
        mSeekBar = (SeekBar) findViewById(R.id. seekBar_id);
        // Progress is read directly as kilometres, so after the floor below the slider spans 1 to
        // 5000 km.
        mSeekBar.setMax(5000);
        SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean mileORkm = _sp.getBoolean("mMileORKm", false);
        // The listener writes this value with %s of a double, so "250.0" is stored and parsed back
        // as 250.0; the default "0" falls through to the floor.
        double _mFilterDistance =  Double.parseDouble(_sp.getString("mFilterDistance","0"));
        // Example: stored 250.0 is above 1, so the filter is 250 km and the slider is set to 250;
        // stored 0.5 gives 1 km.
        if(_mFilterDistance>DEFAULT_FILTER_DISTANCE) {
            mFilterDistance = _mFilterDistance;
            // The change listener is attached only further down, so this setProgress does not
            // rewrite the preference.
            mSeekBar.setProgress((int)_mFilterDistance);
        }else{
            mFilterDistance = DEFAULT_FILTER_DISTANCE;
            mSeekBar.setProgress(DEFAULT_FILTER_DISTANCE);
        }

        // Whole km with a fixed ".000" suffix, e.g. 250 gives "250.000km".
        String str = String.format("%d.000", (int)mFilterDistance) + "km";
        String mileUnit="";
        if(mileORkm)
        {
            mileUnit="mile";
            str = String.format("%.3f", mFilterDistance / Constants.mileDivKm)+mileUnit;

            // The sizing constants used by azimuthChanged are rescaled once here when miles are
            // chosen. They are instance fields, so each new activity starts again from the field
            // defaults.
            NORMAL_DISTANCE = (int) (NORMAL_DISTANCE/Constants.mileDivKm);
            INTERVAL_DISTANCE = (int)(INTERVAL_DISTANCE/Constants.mileDivKm);
            IMAGE_CHANGE_RATE /= 1.609344f;
        }

        myFilterDistanceText.setText(R.string.filterDistance);
        myFilterDistanceText1.setText(str);
        // Runs for every slider move. It rereads the unit preference each time, clamps to the 1 km
        // floor, updates the label and filter, and persists the value.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int _progress;
                if(progress>DEFAULT_FILTER_DISTANCE) {
                    _progress = progress;
                }else {
                    _progress = DEFAULT_FILTER_DISTANCE;
                }
                String unit="km";
                Boolean unitFlag=PreferenceManager.getDefaultSharedPreferences(FindingActivity.this).getBoolean("mMileORKm",false);
                String str;
                if(unitFlag) {
                    unit="mile";
                    str=String.format("%.3f", _progress / Constants.mileDivKm) +unit;
                }else{
                    str=String.format("%d.000",_progress) +unit;
                }

                myFilterDistanceText.setText(getString(R.string.filterDistance));
                myFilterDistanceText1.setText(str);
                mFilterDistance = _progress;
                // %s of the double writes text such as "250.0", which Double.parseDouble in
                // onCreate reads back.
                PreferenceManager.getDefaultSharedPreferences(FindingActivity.this).edit().putString("mFilterDistance",String.format("%s",mFilterDistance)).apply();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Uses the framework fragment manager. locationReceived and azimuthChanged cast
        // mMapFragment back to OSMFindingFragment to read its markers.
        mMapFragment = new OSMFindingFragment();
        getFragmentManager().beginTransaction().replace(R.id.map_content, mMapFragment).commit();

        // The maps must exist before initIndicators, which fills mIndicators, mLabels and mName.
        mIndicators = new HashMap<String, ImageView>(32);
        mLabels = new HashMap<String, TextView>(32);
        mDistances = new HashMap<String, Double>(32);
        mOldDistances = new HashMap<String, Double>(32);
        mName = new HashMap<String, String>(32);
        // Indicators are built only for the objects cached at this moment; devices added later get
        // no icon, and azimuthChanged then skips their positioning.
        initIndicators();

        curImei = getIntent().getStringExtra("selectedImei");

        naviBtn = (Button) findViewById(R.id.button_navigate);
        // Looks up the selected device and builds "lat,lng" from its status object and a
        // URL-decoded name from its config. If the maps app package is installed, it asks for
        // confirmation before launching directions; otherwise it shows a toast.
        naviBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject curObj = null;
                if(curImei!=null && curImei.length()>0)
                {
                    curObj = DataCacheManager.instance().getByImei(curImei);
                }

                if(curObj != null) {
                    JSONObject status = null, config = null;
                    try {
                        status = curObj.getJSONObject("status");
                        config = curObj.getJSONObject("config");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A JSONException from either getJSONObject is printed and leaves that object
                    // null, so the click stops here.
                    if(status == null||config==null)return;
                    // optDouble returns NaN for a missing key, so absent coordinates become
                    // "NaN,NaN".
                    String latlng = status.optDouble("lat") + ","
                            + status.optDouble("lng");
                    // Final copy so the dialog's inner listener can capture it.
                    final String tt = latlng;
                    String strName = URLDecoder.decode(config.optString("name"));

                    if(isInstallByread("com.google.android.apps.maps")) {
                        AlertDialog.Builder mDialog = new AlertDialog.Builder(FindingActivity.this);
                        mDialog.setTitle(R.string.tips);
                        mDialog.setMessage(String.format(getResources().getString(R.string.str_navi_device_near), strName));
                        mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The daddr query parameter carries the destination coordinates,
                                // and setPackage limits the intent to the checked maps app.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + tt));
                                intent.setPackage("com.google.android.apps.maps");
                                startActivity(intent);
                            }
                        });
                        mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        mDialog.create().show();
                    }else{
                        Toast.makeText(FindingActivity.this,getResources().getString(R.string.str_not_find_google_map_app),Toast.LENGTH_SHORT).show();
                    }
                }else
                {
                    Toast.makeText(FindingActivity.this,getResources().getString(R.string.select_one_device),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The permission request is asynchronous. Until it is granted, Camera.open in
        // startCameraPreview throws, and that method's catch absorbs it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }
    }

    private boolean isInstallByread(String packageName) {
        // Treats an app as installed when the package manager knows it.
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Changes which device the navigate button uses; the value is read fresh on each click.
     */
    public void setSelectedImei(String selectedImei) {
        this.curImei = selectedImei;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Expanding shows the map pane and frame, hides the spacer and opens the camera. Only the
     * first expansion also schedules a preview restart after 10 ms. The Timer runs on its own
     * thread, so it posts to handler to get back to the main thread.
     */
    private void updateFrames(boolean isExpanded) {
        if (isExpanded) {
            mapSpaceLL.setVisibility(View.VISIBLE);
            mapFL.setVisibility(View.VISIBLE);
            viewSpace.setVisibility(View.GONE);
            startCameraPreview();
            if (isFirst) {
                isFirst = false;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }, 10);
            }
        } else {
            mapFL.setVisibility(View.GONE);
            mapSpaceLL.setVisibility(View.GONE);
            viewSpace.setVisibility(View.VISIBLE);
            stopCameraPreview();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_finding, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera work is tied to the expanded state, so the camera is released when the activity
        // leaves the foreground and reopened on return.
        if (mIsExpanded)
            startCameraPreview();
    }

    @Override
    protected void onPause() {
        if (mIsExpanded)
            stopCameraPreview();
        super.onPause();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // camera functions
    private void startCameraPreview() {
        // Devices with no camera simply get no preview.
        if (Camera.getNumberOfCameras() <= 0)
            return;
        try {
            // A held camera makes this a no-op, which is why handler calls stopCameraPreview
            // before restarting.
            if (mCamera == null) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraIndex = 0;
                // Picks the first back-facing camera. Example: front at 0 and back at 1 breaks at
                // 1. With no back camera the index ends equal to the count, Camera.open throws,
                // and the catch below handles it.
                for (cameraIndex = 0; cameraIndex < Camera.getNumberOfCameras(); cameraIndex++) {
                    Camera.getCameraInfo(cameraIndex, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break;
                    }
                }
                mCamera = Camera.open(cameraIndex);
                calculatePreviewSize();
                // stopCameraPreview removes this callback, so it is added again on every open.
                mSurfaceView.getHolder().addCallback(this);
                try {
                    mCamera.setPreviewDisplay(mSurfaceView.getHolder());
                } catch (Exception e) {
                }

                // Hide the status bar.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // Start the camera preview.
                mCamera.startPreview();
            }

        } catch (RuntimeException e) {
            // Runtime failures while opening, configuring or starting the camera land here, and
            // the activity keeps running without a preview.
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing when no camera is held. Clearing mCamera lets the next startCameraPreview open
     * a fresh one.
     */
    private void stopCameraPreview() {
        if (mCamera != null) {
            mSurfaceView.getHolder().removeCallback(this);
            // Stop the camera preview.
            mCamera.stopPreview();
            // Release the opened camera.
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Rotates the preview 90 degrees for portrait and chooses the largest supported preview size
     * by pixel area.
     */
    private void calculatePreviewSize() {
        mCamera.setDisplayOrientation(90);
        final Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // Ascending by area, so the last element is the largest. Example: 640x480 (307200)
                // sorts before 1280x720 (921600), and 1280x720 is chosen.
                return (lhs.width * lhs.height > rhs.width * rhs.height) ? 1
                        : (lhs.width * lhs.height < rhs.width * rhs.height) ? -1
                        : 0;
            }
        });
        mPreviewSize = supportedPreviewSizes.get(supportedPreviewSizes.size() - 1);
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.set("orientation", "portrait");
        mCamera.setParameters(parameters);
    }

    private int getPreviewWidth() {
        // Full screen width in pixels; azimuthChanged maps the ±30 degree view onto it.
        return getResources().getDisplayMetrics().widthPixels;
    }

    private int getPreviewHeight() {
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding. Example: 240 dp at density 2.0 gives 480.5,
        // truncated to 480.
        return (int) (PREVIEW_HEIGHT_DPI * scale + 0.5f);
    }

    // //////////////////////////////////////////////////////////////////////////
    // indicator functions
    private int INDICATOR_BASE_WIDTH = 94;
    private int INDICATOR_BASE_HEIGTH = 138;
    private int LABEL_BASE_MARGIN = 24;
    /**
     * -2 is the WRAP_CONTENT value, so labels size to their text.
     */
    private int LABEL_BASE_WIDTH = -2;
    private int LABEL_BASE_HEIGHT = 50;
    /**
     * Ensures only the first expansion schedules the delayed camera restart.
     */
    private boolean isFirst = true;
    /**
     * One flag per marker in the map's iteration order, refilled with true by locationReceived.
     * azimuthChanged indexes it with its own counter, so the marker set must not grow between the
     * two calls.
     */
    private Boolean [] isFirstRefresh;
    /**
     * Filter radius in km; markers at or beyond it are hidden.
     */
    private double mFilterDistance = 1.000;
    /**
     * Terms of the indicator scale formula in azimuthChanged; not final because onCreate rescales
     * them for miles.
     */
    private int NORMAL_DISTANCE = 50;
    private int INTERVAL_DISTANCE = 100;
    private float IMAGE_CHANGE_RATE = 0.016f;
    private HashMap<String, String> mName;
    private TextView myFilterDistanceText;
    private TextView myFilterDistanceText1;
    private SeekBar mSeekBar;
    private View viewSpace=null;
    private FrameLayout mapFL=null;
    private LinearLayout mapSpaceLL=null;

    /**
     * Created on the activity's thread, so the restart message from the Timer runs there and the
     * camera is reopened on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                stopCameraPreview();
                startCameraPreview();
            }
        }
    };

    /**
     * Stacks one hidden icon and one label per cached object down the band, each icon horizontally
     * centred.
     */
    private void initIndicators() {
        List<JSONObject> objects = DataCacheManager.instance().getObjects();

        int width = getPreviewWidth();
        int height = getPreviewHeight();
        int nIndicators = objects.size();
        // Example: band height 480 px and 4 objects give (240 - 100) / 4 = 35, so icons sit at y
        // 115, 150, 185 and 220. With no objects the double division yields Infinity and the loop
        // does not run.
        double inteval = (height / 2 - MAX_INDICATOR_SIZE) / nIndicators;
        double y = 80 + inteval;
        for (JSONObject object : objects) {
            String imei = object.optString("imei", "");
            // bitmap
            ImageView indicator = new ImageView(this);
            // label
            TextView label = new TextView(this);

            String alarmOverlayImg = Utils.getTrackingOverLayImageResName(object);
            Bitmap bitmap = MapUtils.getDeviceIconBitmap(this, imei, alarmOverlayImg, 0.7f, "google");

            indicator.setImageBitmap(bitmap);
            JSONObject config = object.optJSONObject("config");
            // The decoded name is also kept in mName, because azimuthChanged rewrites the label as
            // name plus distance.
            String name = URLDecoder.decode(config == null ? "" : config.optString("name"));
            String devimei = object.optString("imei");
            this.mName.put(devimei, name);
            label.setText(name);
            label.setMaxLines(1);
            label.setSingleLine(true);
            // 17 is the centre gravity, both vertical and horizontal.
            label.setGravity(17);
            label.setTextColor(Color.parseColor("#fff2f2f2"));
            label.setBackgroundResource(R.drawable.corner_view);
            label.setTextSize(10);

            // bitmap
            AbsoluteLayout.LayoutParams bitmapLayoutParams = new AbsoluteLayout.LayoutParams(
                    INDICATOR_BASE_WIDTH, INDICATOR_BASE_HEIGTH, (width - INDICATOR_BASE_WIDTH) / 2, (int) y);
            // label
            AbsoluteLayout.LayoutParams labelLayoutParams = new AbsoluteLayout.LayoutParams(
                    LABEL_BASE_WIDTH, LABEL_BASE_HEIGHT, -83,
                    (int) y + INDICATOR_BASE_HEIGTH);

            mIndicatorContainer.addView(indicator, bitmapLayoutParams);
            mIndicatorContainer.addView(label, labelLayoutParams);

            mIndicators.put(imei, indicator);
            mLabels.put(imei, label);

            // Hidden until azimuthChanged finds the device inside the filter radius and the ±30
            // degree view.
            indicator.setVisibility(View.INVISIBLE);
            label.setVisibility(View.INVISIBLE);
            y += inteval;
        }
    }

    /**
     * The marker title is used as the imei key. Location.distanceBetween writes the distance in
     * metres into results[0].
     */
    public void locationReceived(Location location, boolean usingNetwork) {
        Collection<Marker> markers = ((OSMFindingFragment) mMapFragment).getMarkers();
        for (Marker marker : markers) {
            // map devices with imeis
            String imei = marker.getTitle();
            float[] results = new float[1];
            GeoPoint geoPoint = marker.getPosition();
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geoPoint.getLatitude(),
                    geoPoint.getLongitude(), results);

            mDistances.put(imei, (double) results[0]);
        }
        // A fresh all-true array forces every indicator to resize on the next azimuthChanged, even
        // if its distance barely changed.
        isFirstRefresh = new Boolean[markers.size()];
        for(int i=0;i<isFirstRefresh.length;i++)
        {
            isFirstRefresh[i] = true;
        }
    }


    /**
     * For each marker, computes the bearing from the current location, updates the label text,
     * then positions and sizes the indicator only when expanded. Precondition: locationReceived
     * has already run for these markers, because both mDistances and isFirstRefresh are read.
     */
    public void azimuthChanged(Location location, double deg) {
        int i = 0;
        Collection<Marker> markers = ((OSMFindingFragment) mMapFragment).getMarkers();
        for (Marker marker : markers) {
            String imei = marker.getTitle();

            GeoPoint pointOne = new GeoPoint(location.getLatitude(), location.getLongitude());
            GeoPoint pointTwo = marker.getPosition();

            double bearing = MapUtils.calculateBearing(pointOne, pointTwo);
            ImageView imageView = mIndicators.get(imei);
            TextView textView = mLabels.get(imei);
            // Unboxing needs an entry from locationReceived for this title, otherwise a
            // NullPointerException is thrown.
            double distance = mDistances.get(imei) / 1000;

            boolean bChangeSize = false;
            // Resizes on first sight, or when distance jumped more than 100 km since the previous
            // call. Example: 150 km to 260 km differs by 110 and resizes. The old value is
            // replaced every call, so a slow drift never triggers.
            if(mOldDistances.get(imei)==null)
                bChangeSize = true;
            else if (Math.abs(mOldDistances.get(imei) / 1000 - distance) > MAX_INDICATOR_SIZE )
                bChangeSize = true;
            mOldDistances.put(imei, mDistances.get(imei));

            String name = mName.get(imei);
            SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(this);
            Boolean mileORkm = _sp.getBoolean("mMileORKm", false);
            // Labels read as name, a dash, then the distance to three decimals, e.g.
            // "Car-12.345km".
            if(mileORkm)
            {
                String dis = String.format("%.3f", distance / Constants.mileDivKm)+"mile";
                textView.setText(name + "-" + dis);
            }else{
                String dis = String.format("%.3f", distance)+"km";
                textView.setText(name+"-"+dis);
            }

            if (mIsExpanded&&imageView!=null) {
                if (distance >= mFilterDistance) {
                    imageView.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.INVISIBLE);

                } else {
                    // Normalises bearing minus heading into [-180, 180). Example: bearing 10,
                    // heading 350 gives 200 % 360 - 180 = 20, i.e. 20 degrees to the right;
                    // bearing 350, heading 10 gives -20, to the left.
                    double diff = (bearing - deg + 540) % 360 - 180;
                    double degree = Math.abs(diff);
                    System.out.println(String.format("degree, %f", degree));
                    // Only devices within 30 degrees either side of the heading are shown.
                    if(degree>30) {
                        imageView.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.INVISIBLE);
                    } else {
                        double x;
                        // mFilterDistance cancels out, so x = W/2 * (1 ∓ tan(d) / tan 30°).
                        // Example: W = 1080 and 15 degrees gives ratio 0.464, so x is 289 on the
                        // left or 790 on the right; 0 degrees gives 540.
                        if(diff < 0){
                            double width = Math.tan(Math.PI/6) * mFilterDistance;
                            double offset = Math.tan(degree * Math.PI / 180) * mFilterDistance;
                            x = (int)((width-offset) * getPreviewWidth() / 2.0 / width);
                        }else{
                            double width = Math.tan(Math.PI/6) * mFilterDistance;
                            double offset = Math.tan(degree * Math.PI / 180) * mFilterDistance;
                            x = getPreviewWidth() / 2 + (int)(offset * getPreviewWidth() / 2.0 / width);
                        }

                        // Only x is recomputed; the vertical positions come from the views'
                        // current y.
                        Point indicator_center = new Point((int) x, (int) imageView.getY() + imageView.getHeight() / 2);

                        Point label_center = new Point((int) x, (int) textView.getY() + textView.getHeight() / 2);

                        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
                        AbsoluteLayout.LayoutParams labParams = (AbsoluteLayout.LayoutParams) textView.getLayoutParams();
                        // Keeps the current width unless a resize is due, and derives height from
                        // the 94:138 base ratio, so a width of 94 gives 138.
                        int width = params.width;
                        int height = width * INDICATOR_BASE_HEIGTH / INDICATOR_BASE_WIDTH;

                        // Clearing the flag means later heading updates skip the resize until the
                        // next location fix or a large jump.
                        if(bChangeSize||(isFirstRefresh[i]==true)) {
                            isFirstRefresh[i] = false;
                            // The scale shrinks linearly with distance in km. At 150 km it is 1 -
                            // (150 - 50) / 100 * 0.016 = 0.984, and the text size becomes
                            // (int)(9.84) = 9. The new size is taken from the base size, so
                            // repeated resizes do not compound.
                            double scale = 1 - (distance - NORMAL_DISTANCE)/INTERVAL_DISTANCE * IMAGE_CHANGE_RATE;

                            width = (int) (INDICATOR_BASE_WIDTH * scale);
                            height = width * INDICATOR_BASE_HEIGTH / INDICATOR_BASE_WIDTH;
                            // labParams is the label's own params object; the change takes effect
                            // in setLayoutParams below.
                            labParams.height = (int) (LABEL_BASE_HEIGHT * scale);
                            textView.setTextSize((int)(scale*10));
                        }

                        // Keeps the old y and replaces only x, so icons stay in the rows set by
                        // initIndicators.
                        AbsoluteLayout.LayoutParams newParams = new AbsoluteLayout.LayoutParams(width, height,
                                params.x, params.y);
                        newParams.x = (int) indicator_center.x;
                        // Positions the label from the icon's left edge at x, shifted by half the
                        // text width and half the icon width.
                        labParams.x = (int) label_center.x - textView.getWidth() / 2 + width / 2;
                        // The label overlaps the icon's bottom by LABEL_BASE_MARGIN. Example: y
                        // 115 and height 138 give 115 - 24 + 138 = 229.
                        labParams.y = newParams.y - LABEL_BASE_MARGIN + height;
                        imageView.setLayoutParams(newParams);
                        textView.setLayoutParams(labParams);

                        imageView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Advances for every marker, hidden or not, so the index stays in step with the array
            // built by locationReceived.
            i++;
        }
    }

    private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mBackButton) {
                finish();
            } else if (v == mExpandButton) {
                // The icon swap and updateFrames both follow the new state, so camera and pane
                // stay in step with mIsExpanded.
                mIsExpanded = !mIsExpanded;
                mExpandButton.setImageDrawable(getResources().getDrawable(
                        mIsExpanded ? R.mipmap.street_drawer_up : R.mipmap.street_drawer_down));

                updateFrames(mIsExpanded);
            }
        }
    };

    /**
     * The surface callbacks do nothing; the preview display is attached in startCameraPreview
     * whenever the camera opens.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Dropping this key means the support fragment state saved by FragmentActivity is not
            // restored on recreation.
            outState.remove("android:support:fragments");
        }
    }
}
