/*
 * Caches the child views of one device list row, so a row can be filled without repeating view
 * lookups. The constructor looks up every view once from the row passed in. The adapter stores the
 * holder in that row's tag and passes it to its view callback each time the row is bound. Fields
 * are grouped into small caption and value items, one per shown reading, plus action buttons and
 * their icons.
 */
package com.solvavia.tracker.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvavia.tracker.R;
import com.solvavia.tracker.view.MarqueeTextView;

/**
 * @Description ViewHolder for ListViews
 */
public class HomeViewHolder {
	private View convertView;
	
	public ImageView img_device_icon;
	public LinearLayout expanded;
	/**
	 * Each item object is created along with the holder, so it is never null itself, but its views
	 * are assigned only by init.
	 */
	public TextItem title = new TextItem();
	public ThreeTextItem status = new ThreeTextItem();
	public ImageItem gps = new ImageItem();
	public TextItem alerts = new TextItem();	
	public TextItem time = new TextItem();
	public TextItem speed = new TextItem();
	public TextItem refresh = new TextItem();
	public TextItem altitude = new TextItem();
	public TextItem voltage = new TextItem();
	public TextItem driver = new TextItem();
	public TextItem mileage = new TextItem();
	public TextItem fuel = new TextItem();
	public MarqueeTextItem location = new MarqueeTextItem();
	public View lockButton;
	public View trackingButton;
	public View reviewButton;
	public View engineControlButton;
	public View clearAlertsButton;
    public ImageView img_ac_detail;
	public ImageView lockImg;
	public ImageView trackingImg;
	public ImageView reviewImg;
	public ImageView engineControlImg;
	public ImageView clearAlertsImg;
	
	/**
	 * Pairs a label view with the view that shows its value; used for most text and numeric
	 * readings.
	 */
	public class TextItem {
		public TextView caption;
		public TextView detail;
	}
	
	/**
	 * The same pairing, with the value shown in a MarqueeTextView; it is used for the location
	 * value.
	 */
	public class MarqueeTextItem {
		public TextView caption;
		public MarqueeTextView detail;
	}
	
	/**
	 * Pairing for a value shown as an image instead of text.
	 */
	public class ImageItem {
		public TextView caption;
		public ImageView detail;
	}
	
	/**
	 * Status pairing with an extra TextView, carTime, shown alongside the status image.
	 */
	public class ThreeTextItem {
		public TextView caption;
		public TextView carTime;
		public ImageView detail;
	}
	
	/**
	 * Lookups run only here, so a row reused through the adapter's tag never repeats them.
	 */
	public HomeViewHolder(View convertView) {
		this.convertView = convertView;
		init(convertView);
	}

	/**
	 * Every cast assumes the view with that id has that type, otherwise a ClassCastException is
	 * thrown here; an id missing from the layout leaves its field null. Some fields are not
	 * assigned at all and stay null: the captions of title, status, gps and location, and both
	 * views of time.
	 */
	private void init(View convertView) {
		// Title
		title.detail = (TextView) convertView.findViewById(R.id.tv_title_detail);
		status.detail = (ImageView) convertView.findViewById(R.id.img_status_detail);
		status.carTime = (TextView) convertView.findViewById(R.id.tv_status_cartime);
		alerts.caption = (TextView) convertView.findViewById(R.id.tv_alert_caption);
		alerts.detail = (TextView) convertView.findViewById(R.id.tv_alert_detail);
		gps.detail = (ImageView) convertView.findViewById(R.id.img_gps_detail);
		fuel.caption = (TextView) convertView.findViewById(R.id.tv_fuel_caption);
		fuel.detail = (TextView) convertView.findViewById(R.id.tv_fuel_detail);
		speed.caption = (TextView) convertView.findViewById(R.id.tv_speed_caption);
		speed.detail = (TextView) convertView.findViewById(R.id.tv_speed_detail);
		mileage.caption= (TextView) convertView.findViewById(R.id.tv_mileage_caption);
		mileage.detail= (TextView) convertView.findViewById(R.id.tv_mileage_detail);
		refresh.caption = (TextView) convertView.findViewById(R.id.tv_refresh_caption);
		refresh.detail = (TextView) convertView.findViewById(R.id.tv_refresh_detail);
		altitude.caption = (TextView) convertView.findViewById(R.id.tv_altitude_caption);
		altitude.detail = (TextView) convertView.findViewById(R.id.tv_altitude_detail);
		voltage.caption = (TextView) convertView.findViewById(R.id.tv_external_power_caption);
		voltage.detail = (TextView) convertView.findViewById(R.id.tv_external_power_detail);
		driver.caption= (TextView) convertView.findViewById(R.id.tv_driver_caption);
		driver.detail= (TextView) convertView.findViewById(R.id.tv_driver_detail);
		location.detail = (MarqueeTextView) convertView.findViewById(R.id.tv_location_detail);
		lockButton = convertView.findViewById(R.id.device_lock_button);
		trackingButton = convertView.findViewById(R.id.device_tracking_button);
		reviewButton = convertView.findViewById(R.id.device_review_button);
		engineControlButton = convertView.findViewById(R.id.device_engine_control_button);
		clearAlertsButton = convertView.findViewById(R.id.clear_alerts_button);
		lockImg = (ImageView) convertView.findViewById(R.id.device_lock_img);
		trackingImg = (ImageView) convertView.findViewById(R.id.device_tracking_img);
		reviewImg = (ImageView) convertView.findViewById(R.id.device_review_img);
		clearAlertsImg = (ImageView) convertView.findViewById(R.id.clear_alerts_img);
		engineControlImg = (ImageView) convertView.findViewById(R.id.device_engine_control_img);
        img_ac_detail = (ImageView) convertView.findViewById(R.id.img_ac_detail);
		img_device_icon = (ImageView) convertView.findViewById(R.id.img_device_icon);
	}
	

}
