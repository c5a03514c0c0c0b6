/*
 * Static helpers shared across the tracker screens. Several methods reduce a device's JSON state
 * (online flag, acc, alert bitmask, time left before expiry, speed) through the same decision tree
 * to a color index, 0 green up to 6 orange, which then picks a status icon, a map marker name or a
 * parking flag; others map arm, engine, fan and GPS flags to drawables and turn alert bitmasks
 * into localized text. Head icons are refreshed in two blocking HTTP steps, a timestamp query that
 * lists the stale imeis and then one download per imei, both run on a worker thread by
 * updateHeadIcon. Notifications are polled from the last stored time, saved in a background task
 * and then pushed to whichever of the static screen references is set. The rest are network, Play
 * Services, demo-account, unit, language, hashing and reverse-geocoding helpers.
 */
package com.solvavia.tracker.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solvavia.tracker.MainActivity;
import com.solvavia.tracker.MainTabSetting;
import com.solvavia.tracker.PushDetailListActivity;
import com.solvavia.tracker.PushListActivity;
import com.solvavia.tracker.R;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.ImageTimeStampHelper;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.NotificationRefreshTimeHelper;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.ProductFunctionSupport;
import com.solvavia.tracker.data.TrackerNotification;
import com.solvavia.tracker.map.ReverseGeocoding;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Screen references read by the refresh callback in requestNotificationSuccess; each is
     * null-checked there, so a null entry only means that screen is not refreshed.
     */
    public static PushDetailListActivity pushDetailListActivity = null;
    public static PushListActivity notifyActivity = null;
    public static MainTabSetting mySettingTab = null;
    public static MainActivity mainActivity = null;

    public static int LOGIN_SUCCESS = 1;
    public static int LOGIN_FAIL = 0;
    public static int LOGIN_LOGOUT = 2;

    /**
     * Icon table: each row is one device type, ordered person, pet, bicycle, motor, car, bus,
     * truck, ship, and each column is the color index from getStatusImageResource: 0 green, 1
     * blue, 2 yellow, 3 red, 4 gray, 5 expire, 6 orange. For example type 4 with index 3 gives
     * ic_red_car, and statusResource[4][5], ic_expire_car, is the fallback when the device JSON
     * cannot be read.
     */
    private static final int[][] statusResource = {
            {R.mipmap.ic_green_person, R.mipmap.ic_blue_person, R.mipmap.ic_yellow_person, R.mipmap.ic_red_person, R.mipmap.ic_gray_person, R.mipmap.ic_expire_person, R.mipmap.ic_orange_person},
            {R.mipmap.ic_green_pet, R.mipmap.ic_blue_pet, R.mipmap.ic_yellow_pet, R.mipmap.ic_red_pet, R.mipmap.ic_gray_pet, R.mipmap.ic_expire_pet, R.mipmap.ic_orange_pet},
            {R.mipmap.ic_green_bicycle, R.mipmap.ic_blue_bicycle, R.mipmap.ic_yellow_bicycle, R.mipmap.ic_red_bicycle, R.mipmap.ic_gray_bicycle, R.mipmap.ic_expire_bicycle, R.mipmap.ic_orange_bicycle},
            {R.mipmap.ic_green_motor, R.mipmap.ic_blue_motor, R.mipmap.ic_yellow_motor, R.mipmap.ic_red_motor, R.mipmap.ic_gray_motor, R.mipmap.ic_expire_motor, R.mipmap.ic_orange_motor},
            {R.mipmap.ic_green_car, R.mipmap.ic_blue_car, R.mipmap.ic_yellow_car, R.mipmap.ic_red_car, R.mipmap.ic_gray_car, R.mipmap.ic_expire_car, R.mipmap.ic_orange_car},
            {R.mipmap.ic_green_bus, R.mipmap.ic_blue_bus, R.mipmap.ic_yellow_bus, R.mipmap.ic_red_bus, R.mipmap.ic_gray_bus, R.mipmap.ic_expire_bus, R.mipmap.ic_orange_bus},
            {R.mipmap.ic_green_truck, R.mipmap.ic_blue_truck, R.mipmap.ic_yellow_truck, R.mipmap.ic_red_truck, R.mipmap.ic_gray_truck, R.mipmap.ic_expire_truck, R.mipmap.ic_orange_truck},
            {R.mipmap.ic_green_ship, R.mipmap.ic_blue_ship, R.mipmap.ic_yellow_ship, R.mipmap.ic_red_ship, R.mipmap.ic_gray_ship, R.mipmap.ic_expire_ship, R.mipmap.ic_orange_ship},
    };

    //0-green 1-blue 2-yellow 3-red 4-gray 5-expire
    private static final int[] parkResource = {0, 1, 0, 0, 1, 1};

    /**
     * Returns 0 when the "current_unit" preference is the string "0" or has never been set, since
     * the default is "0", and 1 for any other stored string.
     */
    public static int getCurrentUnit(Context context) {
        String unit = PreferenceManager.getDefaultSharedPreferences(context).getString("current_unit", "0");
        if (unit.equals("0"))
            return 0;
        else
            return 1;
    }

    /**
     * Runs the same color decision as getStatusImageResource, minus the speed-based orange case,
     * then maps the index through parkResource, so indices 1, 4 and 5 give 1 and indices 0, 2 and
     * 3 give 0. Example: online, acc 0, 60 days left and no counted alert bit give index 1 and
     * return 1; the same device with acc 1 gives index 0 and returns 0. A missing status, config
     * or online field throws JSONException to the caller.
     */
    public static int isParking(JSONObject device) throws JSONException {
        JSONObject status = device.getJSONObject("status");
        JSONObject config = device.getJSONObject("config");

        // Online is accepted as the string form "1" or "true"; any other value, such as "0",
        // counts as offline.
        String online_str = status.getString("online");
        boolean online_bool = false;
        if (online_str.equals("1") || online_str.equals("true"))
            online_bool = true;
        // acc defaults to 0 when absent; any nonzero value counts as ignition on.
        int acc = status.optInt("acc", 0);
        boolean acc_bool;
        if (acc == 0)
            acc_bool = false;
        else
            acc_bool = true;
        long alerts = status.optLong("alerts", 0);
        // config.expire is treated as an absolute epoch time in milliseconds, so this is the time
        // left; a missing expire reads as 0, leaving a negative remainder and the expired index 5.
        long expire = config.optLong("expire") - System.currentTimeMillis();

        int driverIndex = 0;
        boolean alert_bool = asAlert(alerts);
        // Decision order: time left comes first (negative gives 5, exactly zero gives 4), then
        // acc, then online. With acc on and online the result is 3 if asAlert finds a counted bit,
        // else 0; with acc off and online, under 30 days left gives 2 even when an alert is set,
        // otherwise 3 or 1; offline gives 4 in either acc branch.
        if (expire > 0)
            if (acc_bool) {
                if (online_bool)
                    driverIndex = alert_bool ? 3 : 0;
                else
                    driverIndex = 4;
            } else {
                if (online_bool) {
                    // 30 days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000. The L suffix
                    // makes the product a long; in int arithmetic it would exceed 2,147,483,647
                    // and wrap to a negative value.
                    if (expire < 30L * 24 * 3600 * 1000)
                        driverIndex = 2;
                    else
                        driverIndex = alert_bool ? 3 : 1;
                } else
                    driverIndex = 4;
            }
        else if (expire < 0)
            driverIndex = 5;
        else
            driverIndex = 4;
        return parkResource[driverIndex];
    }

    /**
     * Picks the fan icon from status.ac, which must be present as an int or JSONException is
     * thrown. Online with time left: 1 is on, 0 off, -1 unsupported and any other value off.
     * Online but with expire at or before now gives gray. Offline: -1 still shows unsupported,
     * everything else gray.
     */
    public static int getACImageResource(JSONObject device) throws JSONException {
        JSONObject status = device.getJSONObject("status");
        JSONObject config = device.getJSONObject("config");
        String online_str = status.getString("online");
        boolean online_bool = false;
        if (online_str.equals("1") || online_str.equals("true"))
            online_bool = true;

        int ac = status.getInt("ac");

        long expire = config.optLong("expire") - System.currentTimeMillis();
        if (online_bool) {
            if (expire > 0) {
                if (1 == ac) {
                    return R.mipmap.ic_fan_on;
                } else if (0 == ac) {
                    return R.mipmap.ic_fan_off;
                } else if (-1 == ac) {
                    return R.mipmap.ic_fan_unsupported;
                } else {
                    return R.mipmap.ic_fan_off;
                }
            } else {
                return R.mipmap.ic_fan_gray;
            }
        } else {
            if (-1 == ac)
                return R.mipmap.ic_fan_unsupported;
            else
                return R.mipmap.ic_fan_gray;
        }
    }

    /**
     * Unlike the other helpers this reads online and latlng_valid from the top level of the object
     * passed in, not from a status child. latlng_valid counts only when it is exactly 1; a missing
     * field reads as 0 and gives the agps icon for an online device.
     */
    public static int getGPSImageResource(JSONObject device) throws JSONException {
        /*
        status: offline-灰色 online-绿色 (位置无效时为agps)
         */
        String online_str = device.getString("online");
        boolean online_bool = false;
        if (online_str.equals("1") || online_str.equals("true"))
            online_bool = true;

        long latlng_valid = device.optLong("latlng_valid");
        boolean latlng_valid_bool = false;
        if (latlng_valid == 1)
            latlng_valid_bool = true;

        int resource = 0;
        if (online_bool) {
            if (latlng_valid_bool) {
                resource = R.mipmap.ic_gps_green;
            } else {
                resource = R.mipmap.ic_agps_green;
            }
        } else {
            resource = R.mipmap.ic_gps_gray;
        }
        return resource;
    }

    /**
     * Builds the color index like isParking but adds index 6 (orange) for an online device with
     * acc on, no counted alert and a speed that checkDoubleZero treats as zero, then looks the
     * icon up in the row for the device type. A missing type defaults to row 4. A JSONException
     * from any required field is caught and replaced by the fallback icon below.
     */
    public static int getStatusImageResource(JSONObject device) throws JSONException {
        try {
            JSONObject status = device.getJSONObject("status");
            JSONObject config = device.getJSONObject("config");

            int type = status.optInt("type", 4);
            String online_str = status.getString("online");
            boolean online_bool = false;
            if (online_str.equals("1") || online_str.equals("true"))
                online_bool = true;
            long alerts = status.optLong("alerts", 0);
            long expire = config.optLong("expire") - System.currentTimeMillis();
            // optDouble gives NaN when speed is absent, and checkDoubleZero counts NaN as zero, so
            // a missing speed is treated as stopped.
            double speed = status.optDouble("speed");
            // acc is read as a string here and counts as on only when that string is "1"; a
            // missing acc throws and lands in the fallback.
            boolean acc_bool = status.getString("acc").equals("1");

            int driverIndex = 0;
            if (expire > 0)
                if (acc_bool) {
                    if (online_bool)
                        driverIndex = asAlert(alerts) ? 3 : checkDoubleZero(speed)?6:0;
                    else
                        driverIndex = 4;
                } else {
                    if (online_bool) {
                        if (expire < 30L * 24 * 3600 * 1000)
                            driverIndex = 2;
                        else
                            driverIndex = asAlert(alerts) ? 3 : 1;
                    } else
                        driverIndex = 4;
                }
            else if (expire < 0)
                driverIndex = 5;
            else
                driverIndex = 4;

            return statusResource[type][driverIndex];
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException; row 4, column 5 is the expire icon of the car row.
        return statusResource[4][5];
    }

    /**
     * Reads a flat device object with no status or config children. remain is passed straight
     * through as the time left, so unlike the tracking variant it is not measured against the
     * current clock; speedIsZero is fixed to false, so this path never yields marker_orange.
     */
    public static String getReviewOverLayImageResName(JSONObject device) {
        boolean online = device.optInt("online", 0) > 0;
        long alert = device.optLong("alerts", 0);
        long expire = device.optLong("remain", 0);
        int acc = device.optInt("acc", 0);

        return getOverlayImageResName(online, alert, expire, acc, false);
    }

    /**
     * Without both status and config the device is drawn as offline with expire -1, which gives
     * index 5 and so marker_gray.
     */
    public static String getTrackingOverLayImageResName(JSONObject device) {
        JSONObject status = device.optJSONObject("status");
        JSONObject config = device.optJSONObject("config");
        if (config == null || status == null) {
            return getOverlayImageResName(false, 0, -1, 0, false);
        } else {
            // Online is accepted as either a JSON boolean true or the integer 1.
            boolean online = status.optBoolean("online") || status.optInt("online") == 1;
            long alert = status.optLong("alerts", 0);
            long expire = config.optLong("expire") - System.currentTimeMillis();
            int acc = status.optInt("acc", 0);
            double speed = status.optDouble("speed");

            return getOverlayImageResName(online, alert, expire, acc, checkDoubleZero(speed));
        }
    }

    /**
     * Shared marker decision where expire is the time left in milliseconds; the tree matches
     * getStatusImageResource. Example: online, acc 1, alert 0x20 and 10 days left give 3,
     * marker_alert, while the same with alert 0 and speedIsZero true give 6, marker_orange. count
     * starts at -1 but every branch assigns it, so the array lookup stays in range.
     */
    public static String getOverlayImageResName(boolean online, long alert, long expire, int acc, boolean speedIsZero) {
        boolean isACC = acc != 0;
        int count = -1;

        if (expire > 0) {
            if (isACC) {
                if (online) {
                    count = asAlert(alert) ? 3 : speedIsZero?6:0;
                } else {
                    count = 4;
                }
            } else {
                if (online) {
                    if (expire < 30L * 24 * 3600 * 1000) {
                        count = 2;
                    } else {
                        count = asAlert(alert) ? 3 : 1;
                    }
                } else {
                    count = 4;
                }
            }
        } else if (expire < 0) {
            count = 5;
        } else {
            count = 4;
        }

        String[] imageArray = new String[7];
        imageArray[0] = "marker_green";
        imageArray[1] = "marker_blue";
        imageArray[2] = "marker_yellow";
        imageArray[3] = "marker_alert";
        // Indices 4 (offline, or exactly zero time left) and 5 (expired) share the gray marker, so
        // the two states look the same on the map.
        imageArray[4] = "marker_gray";
        imageArray[5] = "marker_gray";
        imageArray[6] = "marker_orange";

        return imageArray[count];
    }

    /**
     * Crops a centered square whose side is half the smaller dimension and masks it to a disk with
     * a thin black ring. Example: a 200×100 input gives offsetX 100, offsetY 50, radius 25 and a
     * 50×50 result, and the source is drawn at (-75, -25) so its center lands on (25, 25). Sides
     * under 4 pixels give size 0, which Bitmap.createBitmap rejects. Null in gives null out.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int offsetX = width / 2;
        int offsetY = height / 2;
        int radius = Math.min(offsetX, offsetY) / 2;
        int size = radius * 2;

        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);

        // mask paint: clips the bitmap to the inner circle
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This disk, filled with the default paint, marks the opaque area; the following SRC_IN
        // draw keeps source pixels only where the destination already has alpha, which clips the
        // photo to a circle of radius minus 2.
        canvas.drawCircle(radius, radius, size / 2 - 2, maskPaint);

        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, -(offsetX - radius), -(offsetY - radius), maskPaint);
        // The strokes at the full radius and at radius minus 2 frame the clipped photo; they use
        // the plain stroke paint, which has no transfer mode, so they are drawn on top without
        // clipping.
        canvas.drawCircle(radius, radius, size / 2, paint);

        canvas.drawCircle(radius, radius, radius - 2, paint);
        maskPaint.setXfermode(null);
        // The input is recycled here, so callers must not draw or reuse it after this call; only
        // the returned bitmap is valid.
        bitmap.recycle();
        return bmp;
    }

    /**
     * Asks the server for every cached device's icon timestamp and returns imei → server timestamp
     * for the icons that isNeedToDownLoad reports as stale. It does blocking network I/O, which is
     * why updateHeadIcon runs it on a worker thread. An empty map comes back when the cache
     * manager is missing, there are no imeis, or the request fails before any entry is added.
     */
    public static HashMap<String, Long> getListOfTheIconNeedUpdate(Context context) {
        String photoPath = PhotoUtils.getPhotoPath();

        HashMap<String, Long> hashMap = new HashMap<>();
        if (DataCacheManager.instance() == null) return hashMap;
        StringBuilder str = new StringBuilder();
        ImageTimeStampHelper imageTimeStampHelper = new ImageTimeStampHelper(context);
        List<String> imeis = DataCacheManager.instance().getImeis();

        if (imeis.size() <= 0) return hashMap;
        // Joins the imeis with commas and no trailing separator, e.g. [A, B, C] becomes "A,B,C",
        // so one request covers all devices.
        for (int i = 0; i < imeis.size(); i++) {
            str.append(imeis.get(i));
            if (i != imeis.size() - 1) {
                str.append(",");
            }
        }

        String sImei = str.toString();
        try {
            // control=timestamp asks only for timestamps; the token and the joined imei list go
            // into the query string as they are.
            String urlPath = String.format("https://%s/v2/device-icon?access-token=%s&imei=%s&control=timestamp",
                    "api.tracker.example", OpenAPI.instance().getAccess_token(), sImei);
            URL url = new URL(urlPath);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // 10 s to connect and 4 s to read; a timeout throws into the outer catch and the
            // method returns whatever the map holds at that point.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(4000);
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
                while (-1 != (n = in.read(buf, 0, buf.length))) {
                    out.write(buf, 0, n);
                }
                // Decoded with the platform default charset.
                String response = new String(out.toByteArray());
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.optJSONArray("icon_timestamp");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String imei = object.optString("imei");
                            // optString gives an empty string when imei is missing, so such
                            // entries are skipped.
                            if (imei != null && imei.length() != 0) {
                                Long local_timestamp = imageTimeStampHelper.getTimeStamp(imei);
                                // getLong throws when timestamp is missing; the exception leaves
                                // the loop for the outer catch, so entries already added are still
                                // returned and later ones are dropped.
                                Long update_timestamp = object.getLong("timestamp");
                                if (isNeedToDownLoad(local_timestamp, object, imei, photoPath)) {
                                    hashMap.put(imei, update_timestamp);
                                }
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashMap;

    }

    /**
     * True when the server timestamp differs from the stored one, when <photoPath>/<imei>.jpg does
     * not exist, or when the timestamps match but the file length differs from the server's size.
     * Example: stored 1000, server 1000, file 2048 bytes and size 2048 give false; size 3000 gives
     * true. Because && short-circuits, size is read, and must be present, only when the timestamps
     * match; a missing file has length 0.
     */
    private static boolean isNeedToDownLoad(Long local_timestamp, JSONObject object, String imei, String photoPath) throws JSONException {
        String filename = imei + ".jpg";
        File file = new File(photoPath + "/" + filename);
        Long oldSize = file.length();
        Long timestamp = object.getLong("timestamp");
        boolean sizeChanged = local_timestamp.equals(timestamp) && !oldSize.equals(object.getLong("size"));
        return !local_timestamp.equals(timestamp) || !file.exists() || sizeChanged;
    }

    /**
     * Starts one thread that fetches the stale list and, for each imei, replaces the local jpg
     * with a fresh download, clears its marker cache entries and stores the server timestamp. The
     * timestamp is stored last, so a stored value means the file was written in full.
     */
    public static void updateHeadIcon(final Context context) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Long> list = getListOfTheIconNeedUpdate(context);
                        for (String key : list.keySet()) {

                            String photoPath = PhotoUtils.getPhotoPath();
                            String filename = key + ".jpg";
                            File file = new File(photoPath + "/" + filename);
                            // The old file is removed before downloading; if the download then
                            // fails, the file is absent and the next check reports this imei again
                            // through the !file.exists() test.
                            if (file.exists()) {
                                file.delete();
                            }

                            String urlPath = String.format("https://%s/v2/device-icon?access-token=%s&imei=%s&control=download",
                                    "api.tracker.example", OpenAPI.instance().getAccess_token(), key);
                            URL url = new URL(urlPath);
                            InputStream is = url.openConnection().getInputStream();
                            //读取图片字节数组
                            byte[] buffer = new byte[1024];
                            int length = 0;
                            // The response is streamed straight to disk in 1 KB chunks at the same
                            // path the old file was deleted from.
                            FileOutputStream fos = new FileOutputStream(photoPath + "/" + filename);
                            while ((length = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, length);
                            }
                            fos.close();
                            is.close();
                            String key_jpg = String.format("%s-", key);
                            // Drops the cached marker images of this imei (MapUtils keys them
                            // <imei>-<img>-<tag>) once the file has been replaced.
                            MarkerIconCache.instance().removeImageCache(key_jpg);
                            ImageTimeStampHelper imageTimeStampHelper = new ImageTimeStampHelper(context);
                            // Any exception earlier in this iteration jumps to the catch below,
                            // skipping this update and every remaining imei in the run, so they
                            // come back as stale on the next call.
                            imageTimeStampHelper.updateTimeStamp(key, list.get(key));
                        }
                        // Reached only when every imei in the list was processed without an
                        // exception.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("downloadingHeadIcon", false).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("downloadingHeadIcon", false).apply();
        }
    }

    /**
     * Tags the view with the imei, loads the photo on a new thread and posts the result back to
     * the view's UI thread. Before setting the bitmap it compares the tag with the imei ignoring
     * case, because a recycled list row may have been re-tagged for another device in the
     * meantime; on a mismatch or a null photo the default ic_icon is shown instead.
     */
    public static void loadImageAsync(final ImageView imageView, final String imei) {
        imageView.setTag(imei);
        final WeakReference<ImageView> imageViewRef = new WeakReference<ImageView>(imageView);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = PhotoUtils.getPhoto(imei);
                final ImageView v = imageViewRef.get();
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && v != null) {
                            if (((String) v.getTag()).equalsIgnoreCase(imei)) {
                                v.setImageBitmap(bitmap);
                            } else {
                                imageView.setImageResource(R.mipmap.ic_icon);
                            }
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setImageResource(R.mipmap.ic_icon);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Same tag check on the calling thread: a null photo gives the default icon, a matching tag
     * gets the photo, and a mismatched tag leaves the view unchanged.
     */
    public static void loadImageSync(final ImageView imageView, final String imei) {
        imageView.setTag(imei);
        final WeakReference<ImageView> imageViewRef = new WeakReference<ImageView>(imageView);
        final Bitmap bitmap = PhotoUtils.getPhoto(imei);
        ImageView v = imageViewRef.get();
        if (bitmap == null || v == null) {
            imageView.setImageResource(R.mipmap.ic_icon);
        } else {
            if (((String) v.getTag()).equalsIgnoreCase(imei)) {
                v.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * A null activity is reported as connected; otherwise the result comes from networkEnable, and
     * the toast appears only when showWarningDialog is true and no network is connected.
     */
    public static boolean checkNetworkStatus(Activity context, boolean showWarningDialog) {
        if (context == null) {
            return true;
        } else if (Utils.networkEnable(context)) {
            return true;
        } else {
            if (showWarningDialog) {
                Toast.makeText(context, context.getResources().getText(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED; a missing ConnectivityManager, a null
     * or empty network list, or no connected entry gives false.
     */
    public static boolean networkEnable(Activity context) {
        ConnectivityManager mConnectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivity == null) {
            return false;
        } else {
            NetworkInfo[] info = mConnectivity.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Treats an empty stored user name, which is also the default when none is saved, and "demo"
     * in any letter case as the demo account; in that case it shows the no-permission toast and
     * returns true.
     */
    public static Boolean checkIsDemoAccount(Activity context) {
        String currentUserName = PreferenceManager.getDefaultSharedPreferences(context).getString("user_name", "");
        if (currentUserName.isEmpty() || currentUserName.toLowerCase().equals("demo")) {
            Toast.makeText(context, context.getResources().getText(R.string.str_have_no_permission), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Only SUCCESS returns true. Every other result shows one long toast chosen by the code, with
     * a generic message for codes not listed, and returns false.
     */
    public static boolean checkGoogleMapEnvironmentAvaible(Context context) {
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (code == ConnectionResult.SUCCESS) {
            return true;
        } else if (code == ConnectionResult.SERVICE_MISSING) {
            Toast.makeText(context, R.string.google_service_missing, Toast.LENGTH_LONG).show();
        } else if (code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(context, R.string.google_service_version_update_required, Toast.LENGTH_LONG).show();
        } else if (code == ConnectionResult.SERVICE_DISABLED) {
            Toast.makeText(context, R.string.google_service_disabled, Toast.LENGTH_LONG).show();
        } else if (code == ConnectionResult.SERVICE_INVALID) {
            Toast.makeText(context, R.string.google_service_invalid, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(context, R.string.google_service_other_state, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Returns 0 or 1 only when arminfo_cmd_result is 1 and the product supports anti-theft, tested
     * in that order so the support lookup is skipped otherwise. arm_result 1 gives 0; otherwise
     * remote_arm_result 0 gives 1 and any other value keeps -1. Example: cmd 1, arm 0, remote 2
     * gives -1.
     */
    public static int getArmStatus(String imei, int arm_result, int remote_arm_result, int arminfo_cmd_result) {
        int result = -1;
        if (arminfo_cmd_result == 1 && ProductFunctionSupport.getInstance().isSupportAntitheft(imei)) {
            if (arm_result == 1) {
                //已设防
                result = 0;
            } else {
                //已撤防
                if (remote_arm_result == 0) {
                    result = 1;
                }
            }
        } else {
            //不支持设防
            result = -1;
        }
        return result;
    }

    /**
     * 获取图片
     */
    public static int getArmStatusImg(String imei, int arm_result, int remote_arm_result, int arminfo_cmd_result) {
        int status = getArmStatus(imei, arm_result, remote_arm_result, arminfo_cmd_result);
        // 1 maps to ic_arm_disarm_lock, 0 to ic_arm_disarm_unlock, and -1 or any other value to
        // the disabled image.
        return status == 1 ? R.mipmap.ic_arm_disarm_lock : status == 0 ? R.mipmap.ic_arm_disarm_unlock : R.mipmap.ic_arm_disarm_unabled;
    }

    /**
     * Returns -1 unless engineinfo_cmd_result is 1, remote_engine is not -1 and fuel cut is
     * supported; otherwise remote_engine 1 gives 0 and any other value, e.g. 0 or 2, gives 1. The
     * support lookup runs last, only when the first two tests pass.
     */
    public static int getEngineStatus(String imei, int remote_engine, int engineinfo_cmd_result) {
        if (engineinfo_cmd_result == 1 && remote_engine != -1 && ProductFunctionSupport.getInstance().isSupportFuelCut(imei)) {
            return remote_engine == 1 ? 0 : 1;
        }
        return -1;
    }

    public static int getEngineStatusImg(String imei, int remote_engine, int engineinfo_cmd_result) {
        int status = getEngineStatus(imei, remote_engine, engineinfo_cmd_result);
        // 1 gives ic_engine_off, 0 gives ic_engine_on and -1 gives ic_engine_offline.
        return status == 1 ? R.mipmap.ic_engine_off : status == 0 ? R.mipmap.ic_engine_on : R.mipmap.ic_engine_offline;
    }

    /**
     * Does nothing for a null activity or a stored user_id of 0 or less, 0 being the default when
     * unset. The stored refresh time is set by requestNotificationSuccess to the newest
     * notification time saved for this user, and the first request starts one second after it. On
     * any non-OK result it logs in again and, only if login succeeds, requests once more; a
     * failure of that retry is dropped.
     */
    public static void getTrackerNotification(final Activity context) {
        if (context == null) return;
        final int userId = PreferenceManager.getDefaultSharedPreferences(context).getInt("user_id", 0);
        if (userId <= 0) return;
        final NotificationRefreshTimeHelper notificationRefreshTimeHelper = new NotificationRefreshTimeHelper(context);
        final long lastRefreshTime = notificationRefreshTimeHelper.getNotificationRefreshTime((long) userId);
        long l1s = 1000;
        final long lastRefreshDate = lastRefreshTime + l1s;
        OpenAPI.instance().getNotification(lastRefreshDate, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode code, String response) {
                if (code == OpenAPI.Callback.StatusCode.OK) {
                    requestNotificationSuccess(response, context, userId, notificationRefreshTimeHelper);
                } else {
                    OpenAPI.instance().login(context, new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode code, String response) {
                            if (code == OpenAPI.Callback.StatusCode.OK) {
                                OpenAPI.instance().getNotification(lastRefreshTime, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode code, String response) {
                                        if (code == OpenAPI.Callback.StatusCode.OK) {
                                            requestNotificationSuccess(response, context, userId, notificationRefreshTimeHelper);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * True for NaN, positive or negative infinity, or a value exactly equal to zero, including
     * -0.0. The NaN and infinity tests run first because new BigDecimal(double) throws
     * NumberFormatException for them. BigDecimal holds the exact double, so 0.0001 is not zero. A
     * null argument throws on unboxing.
     */
    public static boolean checkDoubleZero(Double data) {
        return (Double.isInfinite(data) || Double.isNaN(data)) || (new BigDecimal(data).compareTo(new BigDecimal(0)) == 0);
    }

    /**
     * Acts only on a body whose code is 0, a missing code reading as -1; a missing or empty
     * notification array returns without storing or refreshing anything. Otherwise a background
     * task converts and stores the entries and then refreshes the open screens.
     */
    private static void requestNotificationSuccess(String response, final Activity context, final int userId, final NotificationRefreshTimeHelper notificationRefreshTimeHelper) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            int code = jsonObject.optInt("code", -1);
            if (code == 0) {
                final JSONArray notificationList = jsonObject.optJSONArray("notification");
                if (notificationList == null || notificationList.length() <= 0) return;

                // The arguments are ignored; this callback serves only as the UI-thread refresh
                // step run from onPostExecute.
                final OpenAPI.Callback refreshCallback = new OpenAPI.Callback() {
                    @Override
                    public void callback(OpenAPI.Callback.StatusCode code, String response) {
                        if (notifyActivity != null) {
                            notifyActivity.refreshList();
                        }
                        if (mySettingTab != null) {
                            mySettingTab.toRefresh();
                        }
                        if (Utils.pushDetailListActivity != null)
                            Utils.pushDetailListActivity.refreshList();
                    }
                };

                new AsyncTask<String, Void, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(String... parmas) {
                        NotificationDataHelper notificationDataHelper = new NotificationDataHelper(context);
                        TrackerNotification notification = null;
                        List<TrackerNotification> notifications = new ArrayList<>();
                        // Tracks the largest notification time seen in this batch, starting from
                        // 0.
                        long lastRefreshTime = 0;

                        for (int i = 0; i < notificationList.length(); i++) {
                            JSONObject notificationJson = null;
                            try {
                                notificationJson = notificationList.getJSONObject(i);
                                notification = new TrackerNotification();
                                notification.setUser_id(userId);
                                notification.setAddr(notificationJson.optString("address"));
                                // A pid such as "geo123" becomes 123 before parsing.
                                String oldPid = notificationJson.optString("pid").replace("geo", "");
                                notification.setPid(Long.valueOf(oldPid));
                                notification.setName(notificationJson.optString("device_name"));
                                notification.setLat(notificationJson.optDouble("lat"));
                                notification.setLng(notificationJson.optDouble("lng"));
                                notification.setImei(notificationJson.optString("imei"));
                                notification.setAlert_code(notificationJson.optLong("code"));
                                // time is read as epoch milliseconds.
                                notification.setDate(new Date(notificationJson.optLong("time")));
                                notification.setSpeed((float) notificationJson.optDouble("speed"));
                                notification.setAlert(Utils.getAlertsDesc(context, notificationJson.optLong("code")));
                                // Keeps the newest time so the next poll starts after it.
                                if (notification.getDate().getTime() > lastRefreshTime) {
                                    lastRefreshTime = notification.getDate().getTime();
                                }
                                notifications.add(notification);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        notificationDataHelper.updateNotifications(notifications);
                        // Left unchanged when no entry was read, so the next poll repeats the old
                        // start time.
                        if (lastRefreshTime != 0) {
                            notificationRefreshTimeHelper.updateNotificationRefreshTime((long) userId, lastRefreshTime);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(JSONObject jsonObject) {
                        // Back on the UI thread: the open lists and the unread badge show the new
                        // notifications.
                        refreshCallback.callback(OpenAPI.Callback.StatusCode.OK, null);
                    }

                }.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks 14 alert bits in a fixed order and joins the matching localized strings with a comma
     * and no space; bits not listed, such as 0x1, 0x2 and 0x80, are ignored. Example: 0x30 gives
     * the SOS text, a comma, then the overspeed text. With no listed bit set the result is the
     * literal "No", not a localized string.
     */
    public static String getAlertsDesc(Context context, long alerts) {
        ArrayList<String> list = new ArrayList<>(10);
        Resources resources = context.getResources();
        if ((alerts & 0x4L) == 0x4L)
            list.add(resources.getString(R.string.alert_power_lost));
        if ((alerts & 0x8L) == 0x8L)
            list.add(resources.getString(R.string.alert_low_voltage));
        if ((alerts & 0x10L) == 0x10L)
            list.add(resources.getString(R.string.alert_sos));
        if ((alerts & 0x20L) == 0x20L)
            list.add(resources.getString(R.string.alert_overspeed));
        if ((alerts & 0x40L) == 0x40L)
            list.add(resources.getString(R.string.alert_towing));
        if ((alerts & 0x100L) == 0x100L)
            list.add(resources.getString(R.string.alert_anti_sheft));
        if ((alerts & 0x200L) == 0x200L)
            list.add(resources.getString(R.string.str_fuel_charging));
        if ((alerts & 0x400L) == 0x400L)
            list.add(resources.getString(R.string.alert_fuel_leak));
        if ((alerts & 0x800L) == 0x800L)
            list.add(resources.getString(R.string.alert_out_geofence));
        if ((alerts & 0x1000L) == 0x1000L)
            list.add(resources.getString(R.string.alert_in_geofence));
        if ((alerts & 0x200000L) == 0x200000L)
            list.add(resources.getString(R.string.str_vibration));
        if ((alerts & 0x400000L) == 0x400000L)
            list.add(resources.getString(R.string.str_invalid_move));
        if ((alerts & 0x800000L) == 0x800000L)
            list.add(resources.getString(R.string.str_alarm_out_of_poi));
        if ((alerts & 0x1000000L) == 0x1000000L)
            list.add(resources.getString(R.string.str_alarm_into_poi));

        StringBuilder res = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                res.append(list.get(i));
            } else {
                res.append(list.get(i)).append(",");
            }
        }
        if (res.toString().equals("")) {
            res.append("No");
        }
        return res.toString();
    }

    /**
     * Same bits, order and "No" fallback as the overload above, except that overspeed carries the
     * speed with two decimals; with isMile the km/h value is divided by Constants.mileDivKm.
     * Example: speedKm 100 and isMile false give "<overspeed text>(100.00km/h)". String.format
     * uses the default locale, so the decimal mark may be a comma. speedKm is unboxed only when
     * bit 0x20 is set.
     */
    public static String getAlertsDesc(Context context, long alerts, Float speedKm, boolean isMile) {
        String res = "";
        ArrayList<String> list = new ArrayList<>(10);
        Resources resources = context.getResources();
        if ((alerts & 0x4L) == 0x4L)
            list.add(resources.getString(R.string.alert_power_lost));
        if ((alerts & 0x8L) == 0x8L)
            list.add(resources.getString(R.string.alert_low_voltage));
        if ((alerts & 0x10L) == 0x10L)
            list.add(resources.getString(R.string.alert_sos));
        if ((alerts & 0x20L) == 0x20L) {
            if (isMile) {
                String unit = "mile/h";
                list.add(String.format("%s(%.2f%s)", resources.getString(R.string.alert_overspeed), speedKm / Constants.mileDivKm, unit));
            } else {
                String unit = "km/h";
                list.add(String.format("%s(%.2f%s)", resources.getString(R.string.alert_overspeed), speedKm, unit));
            }

        }

        if ((alerts & 0x40L) == 0x40L)
            list.add(resources.getString(R.string.alert_towing));
        if ((alerts & 0x100L) == 0x100L)
            list.add(resources.getString(R.string.alert_anti_sheft));
        if ((alerts & 0x200L) == 0x200L)
            list.add(resources.getString(R.string.str_fuel_charging));
        if ((alerts & 0x400L) == 0x400L)
            list.add(resources.getString(R.string.alert_fuel_leak));
        if ((alerts & 0x800L) == 0x800L)
            list.add(resources.getString(R.string.alert_out_geofence));
        if ((alerts & 0x1000L) == 0x1000L)
            list.add(resources.getString(R.string.alert_in_geofence));
        if ((alerts & 0x200000L) == 0x200000L)
            list.add(resources.getString(R.string.str_vibration));
        if ((alerts & 0x400000L) == 0x400000L)
            list.add(resources.getString(R.string.str_invalid_move));
        if ((alerts & 0x800000L) == 0x800000L)
            list.add(resources.getString(R.string.str_alarm_out_of_poi));
        if ((alerts & 0x1000000L) == 0x1000000L)
            list.add(resources.getString(R.string.str_alarm_into_poi));


        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                res += list.get(i);
            } else {
                res += list.get(i) + ",";
            }
        }

        if (res.equals("")) {
            res += "No";
        }

        return res;
    }

    /**
     * The float result is truncated toward zero by the cast: at density 1.5, 10 dp gives 15 px and
     * 3 dp gives 4.5, returned as 4.
     */
    public static int dp2px(int dp, Context context) {
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Hashes the ASCII bytes of val and returns the 16-byte digest as 32 lowercase hex characters;
     * any exception, including one from a null val, is logged and null is returned.
     */
    public static String MD5(String val) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] m = messageDigest.digest(val.getBytes("ASCII"));
            return bytes2HexString(m, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Encodes data from index start to the end as two lowercase hex digits per byte, e.g. {0x0A,
     * 0xFF} from 0 gives "0aff". Null, empty, or a start at or past the end gives null.
     */
    public static String bytes2HexString(byte[] data, int start) {
        if (data == null || data.length <= 0 || start >= data.length)
            return null;
        StringBuilder hex = new StringBuilder("");
        for (int i = start; i < data.length; ++i) {
            // Masking with 0xFF turns the signed byte into 0–255: (byte) 0xFF is -1 and would
            // otherwise print as ffffffff.
            String h = Integer.toHexString(data[i] & 0xFF);
            // Single-digit values get a leading zero so each byte takes exactly two characters.
            if (h.length() < 2)
                hex.append('0');
            hex.append(h);
        }
        return hex.toString();
    }

    /**
     * For each device, looks up the reverse-geocoding cache under the coordinate's string form
     * and, on a miss, starts ReverseGeocoding.geocoding with pid "0", the device imei, 0L and
     * status.date. The callback discards the address, so this method only triggers lookups and
     * returns nothing.
     */
    public static void parseAllAddress(List<JSONObject> devices) {
        for (JSONObject device : devices) {
            // Null devices and devices without a status object are skipped; a getJSONObject
            // failure is logged and treated as no status.
            if (device == null) continue;
            JSONObject status = null;
            try {
                status = device.getJSONObject("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (status == null) continue;
            // Missing lat or lng become NaN through optDouble.
            ReverseGeocoding.Coord coord = new ReverseGeocoding.Coord(status.optDouble("lat"),
                    status.optDouble("lng"));
            String address = ReverseGeocoding.cache().get(coord.toString());
            if (TextUtils.isEmpty(address)) {
                String lat = String.valueOf(coord.lat);
                String lng = String.valueOf(coord.lng);
                String pid = "0";
                // String.valueOf of a missing imei gives the text "null".
                final String imei = String.valueOf(device.opt("imei"));

                ReverseGeocoding.geocoding(lat, lng, pid, imei, 0L, status.optLong("date"),
                        new ReverseGeocoding.Callback() {
                            @Override
                            public void callback(String address) {
                            }
                        });
            }
        }
    }

    /**
     * Replaces the locale on this context's Resources configuration, so strings loaded afterwards
     * use the new language. Nothing here persists the choice.
     */
    public static void changeAppLanguage(Context context, String language) {
        Locale myLocale = new Locale(language);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = myLocale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Blocking reverse-geocoding request to the OpenStreetMap Nominatim service with 2 s connect
     * and read timeouts. Returns the display_name field, an empty string when that field is
     * absent, and null on any exception, such as a timeout or an unparseable body. The stream is
     * closed quietly and the connection released in finally either way.
     */
    public static String addressFromOsmByLatLng(Double lat, Double lng) {
        String result = null;
        InputStream input = null;
        HttpURLConnection httpConn = null;

        // String.valueOf renders a null coordinate as "null".
        String url = String.format("https://nominatim.openstreetmap.org/reverse?format=json&lat=%s&lon=%s", String.valueOf(lat), String.valueOf(lng));
        try {
            URL realUrl = new URL(url);
            httpConn = (HttpURLConnection) realUrl.openConnection();
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Accept", "application/json");
            httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(2000);
            httpConn.connect();
            input = httpConn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int n;
            while (-1 != (n = input.read(data, 0, data.length))) {
                out.write(data, 0, n);
            }
            String resultString = new String(out.toByteArray(), "UTF-8");
            JSONObject jsonObject = new JSONObject(resultString);
            result = jsonObject.optString("display_name");
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return result;
    }

    /**
     * Blocking request to the Google geocoding API with 1.5 s timeouts and the device's default
     * language. Returns the first result's formatted_address when status is OK or ZERO_RESULTS and
     * the results array is non-empty; every other outcome, including any exception, returns null.
     */
    public static String addressFromGoogleByLatLng(Double lat, Double lng) {
        String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%s,%s&language=%s",
                String.valueOf(lat), String.valueOf(lng), Locale.getDefault().getLanguage());

        InputStream input = null;
        HttpURLConnection httpConn = null;
        try {
            URL realUrl = new URL(url);
            httpConn = (HttpURLConnection) realUrl.openConnection();
            httpConn.setConnectTimeout(1500);
            httpConn.setReadTimeout(1500);
            httpConn.setDoInput(true);
            httpConn.connect();
            input = httpConn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int n;
            while (-1 != (n = input.read(data, 0, data.length))) {
                out.write(data, 0, n);
            }
            String result = new String(out.toByteArray(), "UTF-8");

            JSONObject jsonObject = null;
            jsonObject = new JSONObject(result);
            String status = jsonObject.optString("status");
            if ("OK".equals(status) || "ZERO_RESULTS".equals(status)) {
                JSONArray results = jsonObject.getJSONArray("results");
                if (results.length() > 0) {
                    JSONObject object = results.getJSONObject(0);
                    return object.getString("formatted_address");
                }
            }
        } catch (Exception e) {

        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        return null;
    }

    /**
     * True when any of 8 bits is set: 0x4, 0x8, 0x10, 0x20, 0x40, 0x100, 0x400 or 0x800. Bits that
     * getAlertsDesc still names, such as 0x200, 0x1000 and the 0x200000 to 0x1000000 group, do not
     * count, so alerts 0x1000 alone gives false and the marker stays green or blue.
     */
    public static boolean asAlert(long alerts) {
        return (alerts & 0x4L) == 0x4L
                || (alerts & 0x8L) == 0x8L
                || (alerts & 0x10L) == 0x10L
                || (alerts & 0x20L) == 0x20L
                || (alerts & 0x40L) == 0x40L
                || (alerts & 0x100L) == 0x100L
                || (alerts & 0x400L) == 0x400L
                || (alerts & 0x800L) == 0x800L;
    }

    /**
     * Tests bit 0x2 only; e.g. 0x6 gives true and 0x4 gives false.
     */
    public static boolean asParking(long alerts) {
        return (alerts & 0x2L) != 0;
    }
}
