/*
 * Fills an osmdroid info bubble for one vehicle, looked up by IMEI in DataCacheManager; the item
 * passed to onOpen is ignored. Its config and status objects supply the name, acc_switch_time,
 * alerts, speed, altitude, mileage, last fix time and address. The mMileORKm preference chooses
 * miles or kilometres. A stored address is shown URL-decoded; if there is none, the
 * ReverseGeocoding cache or a queued lookup supplies it.
 */
package com.solvavia.tracker.map.osm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.solvavia.tracker.R;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.util.Utils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class CarInfoWindow extends InfoWindow {

  private Context mContext;

  public CarInfoWindow(MapView mapView, Context context) {
    super(R.layout.car_info_bubble, mapView);
    this.mContext = context;
  }

  @Override
  public void onOpen(Object item) {
    TextView title = (TextView) mView.findViewById(R.id.title);
    TextView alerts = (TextView) mView.findViewById(R.id.alerts);
    TextView speed = (TextView) mView.findViewById(R.id.speed);
    TextView mileage = (TextView) mView.findViewById(R.id.mileage);
    TextView startTime = (TextView) mView.findViewById(R.id.time);
    TextView altitude = (TextView) mView.findViewById(R.id.altitude);
    TextView address = (TextView) mView.findViewById(R.id.address);
    JSONObject item_car = DataCacheManager.instance().getByImei(imei);
    if (item_car == null)
      return;
    JSONObject config = null, status = null;
    try {
      config = item_car.getJSONObject("config");
      status = item_car.getJSONObject("status");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (config == null || status == null)
      return;
    String name = config.optString("name", "Unknown");
    Date date;
    String strDate;
    String imei = item_car.optString("imei");
    try {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
      sharedPref.getBoolean("mDaylight_saving_time", false);
      date = new Date(status.getLong("acc_switch_time"));
      strDate = simpleDateFormat.format(date);
      // The title is the URL-decoded name, or "?" if it is empty, followed by acc_switch_time in
      // brackets. A missing acc_switch_time throws, and the method ends at the catch.
      title.setText(String.format("%s(%s)", TextUtils.isEmpty(name) ? "?" : URLDecoder.decode(name, "UTF-8"), strDate));
      long alarm = status.optLong("alerts");
      alerts.setText(Utils.getAlertsDesc(mContext, alarm));
      boolean isMilsOrKm = sharedPref.getBoolean("mMileORKm", false);
      double _speed = status.optDouble("speed");
      // A parking result of 1 shows zero speed whatever status holds.
      int isParking = Utils.isParking(item_car);
      if (isParking == 1) {
        speed.setText(String.format("0 %s", isMilsOrKm ? "mile/h" : "km/h"));
      } else {
        // Miles per hour come from dividing the km/h value by Constants.mileDivKm.
        speed.setText(String.format("%.3f %s", isMilsOrKm ? _speed / Constants.mileDivKm : _speed, isMilsOrKm ? "mile/h" : "km/h"));
      }
      altitude.setText(String.format("%.2fm", status.optDouble("altitude", 0)));
      // mileage is read as an int and divided by 1000, e.g. 12345 shows "12.345 km".
      double tmp_mileage = status.optInt("mileage") * 1.0 / 1000;
      mileage.setText(String.format("%.3f %s", isMilsOrKm ? tmp_mileage / Constants.mileDivKm : tmp_mileage, isMilsOrKm ? "miles" : "km"));
      date = new Date(status.getLong("date"));
      strDate = simpleDateFormat.format(date);
      startTime.setText(strDate);
      String tmpAddr = status.optString("addr");
      // optString gives "" when addr is absent, so the decoded text is empty and the lookup path
      // runs.
      tmpAddr = URLDecoder.decode(tmpAddr, "UTF-8");
      if (tmpAddr == null || tmpAddr.isEmpty()) {
        ReverseGeocoding.Coord coord = new ReverseGeocoding.Coord(status.optDouble("lat"), status.optDouble("lng"));
        String addr = null;
        addr = ReverseGeocoding.cache().get(coord.toString());
        String str = String.format("%s", TextUtils.isEmpty(addr) ? coord.toString() : addr);
        address.setMovementMethod(LinkMovementMethod.getInstance());
        address.setText(str);
        if(TextUtils.isEmpty(addr)) {
          address.setTag(coord);
          // pid "0" and alarm 0 are sent, so the address update goes out with isGeo 0.
          ReverseGeocoding.geocoding(address, String.valueOf(coord.lat), String.valueOf(coord.lng), "0", imei, 0, status.getLong("date"));
        }
      } else {
        address.setText(tmpAddr);
      }


    } catch (Exception e) {
      // Any failure is logged, and views set before it keep their new text.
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
