/*
 * Fills an osmdroid info bubble for an alert entry from the JSONObject passed to onOpen, showing
 * its name, alert text, parking or alert status, time and address. The address comes from the
 * ReverseGeocoding cache when present. Otherwise the raw coordinates are shown and a lookup is
 * queued, which replaces them through the view's tag check.
 */
package com.solvavia.tracker.map.osm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.solvavia.tracker.R;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.util.DateUtil;
import com.solvavia.tracker.util.Utils;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class AlertCarInfoWindow extends InfoWindow {

  private Context mContext;

  public AlertCarInfoWindow(MapView mapView, Context context) {
    super(R.layout.car_alert_info_bubble, mapView);
    this.mContext = context;
  }

  @Override
  public void onOpen(Object item) {
    TextView title = (TextView) mView.findViewById(R.id.title);
    TextView alerts = (TextView) mView.findViewById(R.id.alerts);
    TextView otherInfos = (TextView) mView.findViewById(R.id.status);
    TextView startTime = (TextView) mView.findViewById(R.id.time);
    TextView address = (TextView) mView.findViewById(R.id.address);
    if (!(item instanceof JSONObject))
      return;
    JSONObject rawObj = (JSONObject) item;
    try {
      rawObj.put("online", 1);
      rawObj.put("remain", 2592000000L + 1000L);
      String imei = rawObj.optString("imei");
      title.setText(rawObj.optString("name", ""));
      long alarm = rawObj.optLong("alarm");
      // Bit 0x2 of alarm selects the parking text, with userData (milliseconds) formatted as a
      // duration.
      boolean isAntiTheft = (alarm & 0x2) == 0x2;
      if (isAntiTheft) {
        String time = DateUtil.secToTime(rawObj.optLong("userData", 0L) / 1000);
        otherInfos.setText(mContext.getResources().getText(R.string.str_parking) + "(" + time + ")");
      } else {
        otherInfos.setText(R.string.alert_anti_sheft);
      }

      // The mMileORKm preference, false by default, is passed with speed to build the alert text.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
      Boolean mMileORKm =  sharedPref.getBoolean("mMileORKm", false);
      double speed = rawObj.optDouble("speed");
      alerts.setText(Utils.getAlertsDesc(mContext, alarm, (float) speed, mMileORKm));
      // date is in epoch milliseconds and is formatted in the device's time zone.
      startTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rawObj.optLong("date")));
      ReverseGeocoding.Coord coord = new ReverseGeocoding.Coord(rawObj.optDouble("latitude"), rawObj.optDouble("longitude"));
      String addr = null;
      addr = ReverseGeocoding.cache().get(coord.toString());
      // On a cache miss the text is the "lat,lng" key itself, e.g. "22.5,114.1".
      String str = String.format("%s", TextUtils.isEmpty(addr) ? coord.toString() : addr);
      address.setMovementMethod(LinkMovementMethod.getInstance());
      address.setText(str);
      if(TextUtils.isEmpty(addr)) {
        // The tag must equal the Coord the task builds, or onPostExecute will not update this
        // view. The entry's id becomes the pid reported with the address.
        address.setTag(coord);
        ReverseGeocoding.geocoding(address, String.valueOf(coord.lat), String.valueOf(coord.lng), String.valueOf(rawObj.optLong("id")), imei, rawObj.optLong("alarm"), rawObj.optLong("date"));
      }
    } catch (Exception e) {
      // Any failure is logged, and the fields set so far keep their new text.
      e.printStackTrace();
    }
  }

  @Override
  public void onClose() {

  }

  private String imei;

  public void setImei(String imei){
    this.imei = imei;
  }
}
