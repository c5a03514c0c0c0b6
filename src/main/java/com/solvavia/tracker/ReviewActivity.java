/*
 * Plays back a device's recorded track on a map for a whole date range, one day or one journey.
 * The imei and range come from the launching intent. Once the map fragment reports its map is
 * ready, the journey picker opens, and its result picks the time window to show. If every journey
 * in that window already holds snapshots in the picker's JSON, those are shown at once; otherwise
 * snapshots are fetched page by page, handed to the map fragment, and then filed back under their
 * journeys so a later pick can reuse them. Action bar buttons, a speed popup and a map-layer
 * picker drive the fragment's playback and tiles.
 */
package com.solvavia.tracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvavia.tracker.adapter.GroupAdapter;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.map.BaseReviewFragment;
import com.solvavia.tracker.map.ReviewFragmentInteractionListener;
import com.solvavia.tracker.map.osm.MyTileSourceManager;
import com.solvavia.tracker.map.osm.OSMReviewFragment;
import com.solvavia.tracker.util.DateUtil;
import com.solvavia.tracker.view.PickViewPopupWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragment listener so the map fragment can call fragmentMapViewCreated once its
 * map exists, which is what first opens the journey picker.
 */
public class ReviewActivity extends AppCompatActivity implements ReviewFragmentInteractionListener {

    private ExecutorService mExecutor = Executors.newCachedThreadPool();

    private BaseReviewFragment mReviewFragment;

    private String mCurrentImei;
    private AlertDialog mAlertDialog;
    private ImageView playBtn;
    private ImageView stopBtn;
    private Button switchMapBtn;
    private Button selectJourneyBtn;
    /**
     * Full range from the intent, sent back to the journey picker on every launch and used as the
     * window of a whole-range request.
     */
    private long mStartTime;
    private long mEndTime;

    /**
     * Set in onDestroy so snapshot callbacks that arrive after that return without touching views
     * or the fragment.
     */
    private boolean mDestroying;
    /**
     * Cleared by the first page received in the activity's lifetime, empty or not, and never set
     * back; only an empty very first page shows the no-data dialog.
     */
    private boolean mFirstRequest = true;
    private long mLastTime;

    /**
     * Snapshots shown for the current selection, in received order; its size is the offset of the
     * next page to fetch.
     */
    private List<JSONObject> snapshotList = new ArrayList<JSONObject>();

    private boolean requestFinished = false;
    private boolean needRequestData = true;

    /**
     * Window of the paged request in progress, reused unchanged for every following page.
     */
    private long requestStartTime;
    private long requestEndTime;

    private long deviceId;

    /**
     * First journey object parsed from the picker's JSON; classifySnapshot writes fetched
     * snapshots into it, so it doubles as the snapshot cache.
     */
    private JSONObject deviceJourneyData = null;
    /**
     * Latest raw JSON string returned by the picker, passed back to it when it is opened again.
     */
    private String journeyData = null;

    /**
     * Both start at -2, a value no picker result uses (those default to -1), so the first
     * selection always counts as a change.
     */
    private int currentGroup = -2;
    private int currentChild = -2;

    /**
     * Budget of consecutive failed snapshot requests; every success resets it to 5.
     */
    private int requestErrorTimeLimit = 5;

    /**
     * Requests both storage permissions together, under REQUEST_EXTERNAL_STORAGE, when write
     * access is not yet granted.
     */
    public void verifyStoragePermissions(Activity activity) {

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review);

        Intent intent = getIntent();
        mCurrentImei = intent.getStringExtra("imei");

        // Without extras both ends default to the current time passed through
        // DateUtil.ChangeDateTimeToGTM0, so the range is a single instant.
        mStartTime = intent.getLongExtra("start_date", DateUtil.ChangeDateTimeToGTM0(new Date().getTime()));
        mEndTime = intent.getLongExtra("end_date", DateUtil.ChangeDateTimeToGTM0(new Date().getTime()));

        requestStartTime = mStartTime;
        requestEndTime = mEndTime;

        mLastTime = mStartTime;

        // initActionBar is what finds playBtn; below API 14 it stays null and setPlayBtn receives
        // null.
        if (Build.VERSION.SDK_INT >= 14) {  // API >= 14 IceCreamSandwich
            initActionBar();
        }

        // Must come before setPlayBtn, which needs the fragment this creates.
        initMapFragment();

        mReviewFragment.setPlayBtn(playBtn);

        mSpeedButton=(Button)this.findViewById(R.id.button_speed_vehicle);
        mSpeedButton.setOnClickListener(mButtonSpeedClickListener);
        mSpeedText=(TextView)this.findViewById(R.id.text_speed_vehicle);
        // Matches position 0 of the speed list, the fragment's starting speed value of 1.0.
        mSpeedText.setText("1 X");

        switchMapBtn = (Button) findViewById(R.id.button_switch_map);
        switchMapBtn.setOnClickListener(mSwitchMapClickListener);

        selectJourneyBtn = (Button) findViewById(R.id.button_select_journey);
        selectJourneyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoJourneySelectedActivity();
            }
        });

        verifyStoragePermissions(this);
    }

    public static final int selectedJourneyRequestCode = 8;

    /**
     * Sends the last journey JSON, when there is one, along with the imei and the full range; the
     * result arrives in onActivityResult under selectedJourneyRequestCode.
     */
    private void gotoJourneySelectedActivity() {

        Intent journeySelectIntent = new Intent(this, PlayBackJourneyActivity.class);
        if(null != journeyData) {
            journeySelectIntent.putExtra("data", journeyData);
        }
        journeySelectIntent.putExtra("imei", mCurrentImei);
        journeySelectIntent.putExtra("start_date", mStartTime);
        journeySelectIntent.putExtra("end_date", mEndTime);
        startActivityForResult(journeySelectIntent, selectedJourneyRequestCode);
    }

    private int switchMapRequestCode = 9;
    private View.OnClickListener mSwitchMapClickListener=new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            // Current layer key, Google street by default, is sent so the picker receives the
            // layer in use.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ReviewActivity.this);
            String mapTypeKey = preferences.getString("map_type", MyTileSourceManager.MAP_TYPE_KEY_GOOGLE_STREET);
            Intent switchMapIntent = new Intent(ReviewActivity.this, PickViewPopupWindow.class);
            switchMapIntent.putExtra("map_type", mapTypeKey);
            startActivityForResult(switchMapIntent, switchMapRequestCode);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==switchMapRequestCode){
            if(PickViewPopupWindow.CHOOSE_MAP_TYPE_CODE == resultCode){
                // A missing extra gives -1, which fails the range check, so the layer and
                // preference stay unchanged.
                int mapTypeIndex = data.getIntExtra("map_type_index", -1);
                if(mapTypeIndex >= 0 && mapTypeIndex < MyTileSourceManager.MAP_TYPE_KEY.length){
                    String mapTypeKey = MyTileSourceManager.MAP_TYPE_KEY[mapTypeIndex];
                    if(mReviewFragment != null) {
                        mReviewFragment.switchMapLayer(mapTypeKey);
                    }
                    // Stored so the next picker launch receives the layer now in use.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("map_type", mapTypeKey);
                    editor.apply();
                }
            }
        }else if(requestCode == selectedJourneyRequestCode) {
           // No data, for example when the selection screen is left with back or its list failed
           // to load, keeps the current selection and track.
           if(null == data || null == data.getStringExtra("data")) {
               return;
           }
           journeyData = data.getStringExtra("data");
           int group = data.getIntExtra("group", -1);
           int child = data.getIntExtra("child", -1);
           try {
               // Parsed only on the first result; later results update journeyData but keep this
               // object and the snapshots filed in it.
               if(null == deviceJourneyData)
                 deviceJourneyData = new JSONArray(journeyData).optJSONObject(0);
               // Journeys listed with an amount of 0 show the no-data dialog; the return also
               // skips recording group and child, so the same pick is checked again next time.
               if(0 == deviceJourneyData.optLong("amount") && null != deviceJourneyData.optJSONArray("datas") && deviceJourneyData.optJSONArray("datas").length() > 0) {
                   AlertDialog.Builder builder = new AlertDialog.Builder(this);
                   builder.setMessage(R.string.no_review_data);
                   builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                   });
                   mAlertDialog = builder.create();
                   mAlertDialog.show();
                   return;
               }
               JSONArray daysArray = deviceJourneyData.optJSONArray("days_datas");
               // Choosing the selection already on screen leaves the map and list as they are.
               if(currentChild != child || currentGroup != group) {
                   snapshotList.clear();
                   mReviewFragment.clearMapLayer();
                   // Full range: group and child -1 make getCacheSnapshot gather every journey of
                   // every day.
                   if(PlayBackJourneyActivity.FULL_REQUEST == resultCode) {
                       List<JSONObject> cacheList = getCacheSnapshot(-1, -1);
                       if (null != cacheList && cacheList.size() != 0) {
                           mReviewFragment.historyReceived(cacheList);
                           mReviewFragment.requestFinished();
                           snapshotList.addAll(cacheList);
                       }else {
                           requestStartTime = mStartTime;
                           requestEndTime = mEndTime;
                           // Paging starts at offset 0; notifyHistoryReceived requests the
                           // following pages.
                           int offset = 0;
                           getSnapshots(requestStartTime, requestEndTime, offset);
                       }
                   }else if(PlayBackJourneyActivity.DAY_REQUEST == resultCode){
                       // Single day: child -1 gathers every journey of day group.
                       List<JSONObject> cacheList = getCacheSnapshot(group, -1);
                       if (null != cacheList && cacheList.size() != 0) {
                           mReviewFragment.historyReceived(cacheList);
                           mReviewFragment.requestFinished();
                           snapshotList.addAll(cacheList);
                       } else {
                           JSONObject jsonObject = daysArray.getJSONObject(group);
                           // The window opens at the day's first journey start, not at midnight.
                           requestStartTime = jsonObject.optJSONArray("datas").getJSONObject(0).optLong("start_date");
                           long time = jsonObject.optLong("date");
                           Date date = new Date(time);
                           Calendar calendar = Calendar.getInstance();
                           calendar.setTime(date);
                           calendar.set(Calendar.HOUR_OF_DAY, 0);
                           calendar.set(Calendar.MINUTE, 0);
                           calendar.set(Calendar.SECOND, 0);
                           calendar.set(Calendar.MILLISECOND, 0);
                           // Midnight is taken in the device's default time zone. The end is the
                           // millisecond before the next midnight, 23 or 25 hours on across a
                           // clock change.
                           calendar.add(Calendar.DATE, 1);
                           // For example a day whose date is 14:30 on the 5th ends at 23:59:59.999
                           // on the 5th.
                           requestEndTime = calendar.getTime().getTime() - 1;
                           int offset = 0;
                           getSnapshots(requestStartTime, requestEndTime, offset);
                       }
                   }else if(PlayBackJourneyActivity.DETAIL_REQUEST == resultCode) {
                       // Single journey: the window is exactly that journey's start and end.
                       List<JSONObject> cacheList = getCacheSnapshot(group, child);
                       if (null != cacheList && cacheList.size() != 0) {
                           mReviewFragment.historyReceived(cacheList);
                           mReviewFragment.requestFinished();
                           snapshotList.addAll(cacheList);
                       } else {
                           JSONObject jsonObject = daysArray.getJSONObject(group).optJSONArray("datas").getJSONObject(child);
                           requestStartTime = jsonObject.optLong("start_date");
                           requestEndTime = jsonObject.optLong("end_date");
                           int offset = 0;
                           getSnapshots(requestStartTime, requestEndTime, offset);
                       }
                   }
               }
           } catch (JSONException e) {
               e.printStackTrace();
           }
           // Recorded even when a JSON step above threw, so repeating that pick does nothing until
           // a different one is made.
           currentGroup = group;
           currentChild = child;
        }
    }

    /**
     * Group -1 means all days and child -1 a whole day. Returns null with no journey data or when
     * any journey in the window lacks a non-empty snapshots array, so a partly cached window is
     * fetched from the server whole. A window with no journeys gives an empty list, which callers
     * also treat as a miss.
     */
    private List<JSONObject> getCacheSnapshot(int group, int child) {

        if(null == deviceJourneyData)
            return null;
        List<JSONObject> list = new ArrayList<>();
        if(-1 == group) {
            JSONArray daysArray = deviceJourneyData.optJSONArray("days_datas");
            for (int i = 0; i < daysArray.length(); i++) {
                JSONArray journeyArray = daysArray.optJSONObject(i).optJSONArray("datas");
                for(int j = 0; j < journeyArray.length(); j++) {
                    JSONArray snapshotArray = journeyArray.optJSONObject(j).optJSONArray("snapshots");
                    // One uncached journey discards everything gathered so far.
                    if(null == snapshotArray || snapshotArray.length() <= 0) {
                        return null;
                    }
                    for (int k = 0; k < snapshotArray.length(); k++) {
                        try {
                            // An element that is not an object is skipped with a stack trace.
                            list.add(snapshotArray.getJSONObject(k));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }else{
            if(-1 == child) {
                JSONArray journeyArray = deviceJourneyData.optJSONArray("days_datas").optJSONObject(group).optJSONArray("datas");
                for(int j = 0; j < journeyArray.length(); j++) {
                    JSONArray snapshotArray = journeyArray.optJSONObject(j).optJSONArray("snapshots");
                    if(null == snapshotArray || snapshotArray.length() <= 0) {
                        return null;
                    }
                    for (int k = 0; k < snapshotArray.length(); k++) {
                        try {
                            list.add(snapshotArray.getJSONObject(k));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }else{
                JSONArray snapshotArray = deviceJourneyData.optJSONArray("days_datas").optJSONObject(group).optJSONArray("datas").optJSONObject(child).optJSONArray("snapshots");
                if(null == snapshotArray || snapshotArray.length() <= 0) {
                    return null;
                }
                for (int i = 0; i < snapshotArray.length(); i++) {
                    try {
                        list.add(snapshotArray.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return list;
    }

    /**
     * Files snapshotList under the journeys in deviceJourneyData by date. Example: journeys [0,10]
     * and [20,30] with snapshots at 5, 8 and 25: the first journey takes 5 and 8, stops at 25, and
     * the second starts from 25 and takes it.
     */
    private void classifySnapshot() {

        if(null == deviceJourneyData)
            return;
        JSONArray daysArray = deviceJourneyData.optJSONArray("days_datas");
        // snapshots are sorted by date, so the index carries on across journeys
        int k = 0;
        for (int i = 0; i < daysArray.length(); i++) {
            JSONArray journeyArray = daysArray.optJSONObject(i).optJSONArray("datas");
            for(int j = 0; j < journeyArray.length(); j++) {
                JSONArray snapshotArray = new JSONArray();
                JSONObject journeyObject = journeyArray.optJSONObject(j);
                long startTime = journeyObject.optLong("start_date");
                long endTime = journeyObject.optLong("end_date");
                // k is not reset per journey; each journey continues from where the previous one
                // stopped.
                for (; k < snapshotList.size(); k++) {
                    JSONObject snapshotObject = snapshotList.get(k);
                    long snapShotTime = snapshotObject.optLong("date");
                    // Both journey bounds are inclusive.
                    if(startTime <= snapShotTime && snapShotTime <= endTime) {
                        snapshotArray.put(snapshotObject);
                    }else{
                        // Stops at the first snapshot outside this journey and leaves k on it for
                        // the next journey.
                        break;
                    }
                }
                try {
                    // Only non-empty arrays are stored, so getCacheSnapshot still treats journeys
                    // without snapshots as not cached.
                    if(snapshotArray.length() > 0)
                        journeyObject.put("snapshots", snapshotArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The transaction commits asynchronously; the map becomes usable only when the fragment calls
     * fragmentMapViewCreated.
     */
    private void initMapFragment() {
        mReviewFragment = OSMReviewFragment.newInstance(mCurrentImei);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.review_content, mReviewFragment, "");
        ft.commit();
    }

    private void initActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        View view = getLayoutInflater().inflate(R.layout.review_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);

        ((ImageView) findViewById(R.id.reviewmap_back_btn)).setOnClickListener(btnClickListener);
        playBtn = (ImageView) findViewById(R.id.img_play_btn);
        stopBtn = (ImageView) findViewById(R.id.img_stop_btn);
        playBtn.setOnClickListener(btnClickListener);
        stopBtn.setOnClickListener(btnClickListener);
    }

    /**
     * The fragment returns -1 to disable the play button, otherwise the drawable to show on it.
     */
    private void setPlayBtnImg() {
        if (mReviewFragment.getPlayBtnImg() == -1) {
            playBtn.setEnabled(false);
        }
        else {
            playBtn.setEnabled(true);
            playBtn.setImageResource(mReviewFragment.getPlayBtnImg());
        }
    }

    /**
     * After play or stop the button image is refreshed from the fragment's new state.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.reviewmap_back_btn) {
                ReviewActivity.this.finish();
            }
            else if (v.getId() == R.id.img_play_btn) {
                mReviewFragment.onPlaybackMenuClicked();
                setPlayBtnImg();
            }
            else if (v.getId() == R.id.img_stop_btn) {
                mReviewFragment.onStopMenuClicked();
                setPlayBtnImg();
            }
        }

    };

    @Override
    protected void onDestroy() {
        // Set first so callbacks arriving during or after teardown return early.
        mDestroying = true;
        // A dialog still showing would leak its window once the activity is gone.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches one page of the window starting at offset. On success the page goes to
     * notifyHistoryReceived, which asks for the next page; on failure it logs in again and retries
     * the same page while the error budget lasts.
     */
    private void getSnapshots(final long fromDate, final long toDate, final int offset) {
        OpenAPI.instance().getPlayBackSnapshot(mCurrentImei, fromDate, toDate, offset, new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode status, String message) {
                if (mDestroying)
                    return;
                if (status == StatusCode.OK) {
                    // A success resets the budget, so only consecutive failures count.
                    requestErrorTimeLimit = 5;
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(message);
                        JSONArray snapshotArray = jsonObject.optJSONArray("snapshots");
                        List<JSONObject> list = new ArrayList<JSONObject>();
                        for (int i = 0; i < snapshotArray.length(); i++) {
                            list.add(snapshotArray.getJSONObject(i));
                        }

                        notifyHistoryReceived(list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // log in again and retry until the error budget is used up
                    requestErrorTimeLimit -= 1;
                    // From 5, failures one to four each log in and retry; the fifth consecutive
                    // failure reaches 0 and shows the toast.
                    if (requestErrorTimeLimit <= 0) {
                        Toast.makeText(ReviewActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                    } else {
                        OpenAPI.instance().login(ReviewActivity.this, new OpenAPI.Callback() {
                            @Override
                            public void callback(StatusCode status, String message) {
                                if (status == StatusCode.OK) {
                                    // Retries with the same window and offset, so no page is
                                    // skipped or repeated.
                                    getSnapshots(fromDate, toDate, offset);
                                } else {
                                    // A failed login ends the retries without touching the budget.
                                    Toast.makeText(ReviewActivity.this, R.string.modify_failer, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void fragmentMapViewCreated() {
        DataCacheManager dm = DataCacheManager.instance();
        // Places the device's cached record on the map before the journey picker covers the
        // screen.
        JSONObject jObject = dm.getByImei(mCurrentImei);
        mReviewFragment.placeMarker(jObject);
        deviceId = jObject.optLong("id");
        gotoJourneySelectedActivity();
    }

    private void notifyHistoryReceived(List<JSONObject> json) {
        int size = json.size();
        if (size > 0) {
            try {
                mFirstRequest = false;
                // A snapshot without a date makes getLong throw, which ends paging for this
                // selection.
                mLastTime = json.get(size - 1).getLong("date");
                mReviewFragment.historyReceived(json);
                snapshotList.addAll(json);
                // The next offset is the count received so far; with pages of 100 the offsets run
                // 0, 100, 200 until an empty page.
                getSnapshots(requestStartTime, requestEndTime, snapshotList.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // An empty reply to the very first request shows the dialog; the fragment is not told
            // the request finished and nothing is filed.
            if (mFirstRequest) {
                mFirstRequest = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.no_review_data);
                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
            else {
                // An empty page after earlier pages marks the end: the fragment is told, and the
                // whole selection is filed into deviceJourneyData for reuse.
                requestFinished = true;
                mReviewFragment.requestFinished();
                classifySnapshot();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Dropping the saved fragment state keeps a restored activity from rebuilding the old
        // fragment; onCreate always adds a new one.
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.remove("android:support:fragments");
        }
    }

    private PopupWindow popupWindow;
    private List<String> groups;
    private ListView lv_group;
    private TextView mSpeedText;
    private Button mSpeedButton;
    private View view;

    private View.OnClickListener mButtonSpeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showWindow(v);
        }
    };
    /**
     * The popup and its list are built once on first use and reused afterwards.
     */
    private void showWindow(View parent) {
        if (popupWindow == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.group_list, null);
            lv_group = (ListView) view.findViewById(R.id.lvGroup);
            // 加载数据
            groups = new ArrayList<String>();
            groups.add("1 X");
            groups.add("2 X");
            groups.add("4 X");
            groups.add("8 X");
            groups.add("10 X");

            // 数据适配器
            GroupAdapter arrayAdapter = new GroupAdapter(this, groups);
            lv_group.setAdapter(arrayAdapter);

            // Width and height are in pixels.
            popupWindow = new PopupWindow(view, 200, 400);
        }

        // 设置popupwindow显示位置
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 自定义view添加触摸事件
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Offset from the anchor's left edge; on a 1080 pixel wide display it is 540 - 100 = 440.
        int xPos = manager.getDefaultDisplay().getWidth() / 2 - popupWindow.getWidth() / 2;
        popupWindow.showAsDropDown(parent, xPos, 0);
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mSpeedText.setText(groups.get(position));
                // The value sent is the reciprocal of the label: position 2, "4 X", gives 0.25,
                // and position 4, "10 X", gives 0.1.
                double speed = 1.0;
                if(position == 4)
                    speed = 0.1;
                else if(position == 3)
                    speed = 0.125;
                else if(position == 2)
                    speed = 0.25;
                else if(position == 1)
                    speed = 0.5;

                mReviewFragment.setPlayBackSpeed(speed);
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
    }
}
