/*
 * Builds osmdroid overlays from JSON records and device state, adds them directly to the MapView's
 * overlay list, and returns the marker it created. Point-of-interest records get a marker plus a
 * circle around the point. Geofence records get either one polygon read from a flat
 * "lat,lng,lat,lng" string or one circle per coordinate pair. A third method picks a coloured
 * alert icon from alarm bits and motion. Nothing is removed before adding, so drawing the same
 * record twice stacks duplicate overlays.
 */
package com.solvavia.tracker.map.osm;

import android.content.Context;
import android.graphics.Color;

import com.solvavia.tracker.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

public class OSMMapUtils {
	/**
	 * Reads every field with opt getters, so a missing coordinate or radius becomes NaN and a
	 * missing type becomes 0 (green). Both the marker and a circle with a radius in metres are
	 * added, but only the marker is returned, so a caller that removes it must find the circle in
	 * the overlay list separately.
	 */
	public static Marker addPOIMarker(JSONObject jsonObject, MapView mapView,Context context) {
		double pLatitude = jsonObject.optDouble("latitude");
		double pLongitude = jsonObject.optDouble("longitude");
		Marker poiMarker = null;
		poiMarker = new Marker(mapView);
		poiMarker.setPosition(new GeoPoint(pLatitude, pLongitude));
		poiMarker.setIcon(MapUtils.getGeoOrPoiIconDrawable(context,"poi",jsonObject.optString("name")));
		poiMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		mapView.getOverlays().add(poiMarker);
		poiMarker.setTitle("this is a poi");
		
		double radius=jsonObject.optDouble("radius");
		int type = jsonObject.optInt("type");
		Polygon polygon = new Polygon(context);
        polygon.setPoints(Polygon.pointsAsCircle(new GeoPoint(pLatitude, pLongitude), radius));
        polygon.setStrokeWidth(2f);
        mapView.getOverlays().add(polygon);
		// Colours are set after the polygon is added, which works because the overlay reads them
		// at draw time; a type outside 0 to 2 leaves stroke and fill unset.
		switch (type) {
		case 0:
			polygon.setStrokeColor(Color.GREEN);
            polygon.setFillColor(Color.argb(80, 0, 238, 0));
			break;
		case 1:
			polygon.setStrokeColor(Color.RED);
            polygon.setFillColor(Color.argb(80, 238, 99, 99));
			break;
		case 2:
			polygon.setStrokeColor(Color.BLUE);
            polygon.setFillColor(Color.argb(80, 135, 206, 250));
			break;
		default:
			break;
		}
		return poiMarker;

	}

	/**
	 * With form_type 0 the coordinate pairs become a single polygon and the marker sits on their
	 * average. With any other form_type, each pair becomes its own circle of the record's radius.
	 * A non-numeric part makes Double.valueOf throw an uncaught NumberFormatException; in the
	 * circle branch, circles for earlier pairs are already on the map when that happens.
	 */
	public static Marker addGEOMaker(JSONObject jsonObject, MapView mapView,Context context) {
		int formType = jsonObject.optInt("form_type");
		String gName = jsonObject.optString("name");
		double gRadius = jsonObject.optDouble("radius");
		int type = jsonObject.optInt("type");
		String polygon = jsonObject.optString("polygon");
		Marker geoMarker = null;

		String[] points = polygon.split(",");

		Polygon paint1 = null;
		geoMarker = new Marker(mapView);
		if (formType == 0) {
			int i = 0;
			double lat = 0;
			double lng = 0;
			paint1 = new Polygon(context);
			List<GeoPoint> geoPointsList = new ArrayList<>();
			// The i + 1 bound reads only whole pairs, so a trailing odd value is ignored. An empty
			// "polygon" string splits to one empty element, and the loop never runs.
			while (i + 1 < points.length) {
				double latitude = Double.valueOf(points[i]);
				double longitude = Double.valueOf(points[i + 1]);
				lat += latitude;
				lng += longitude;
				geoPointsList.add(new GeoPoint(latitude, longitude));
				i = i + 2;
			}
			paint1.setPoints(geoPointsList);
	        mapView.getOverlays().add(paint1);
	        paint1.setStrokeWidth(2f);
			// Type 0 fills grey here, but it fills green in the circle branch and in addPOIMarker.
			switch (type) {
			case 0:
				paint1.setStrokeColor(Color.GREEN);
                paint1.setFillColor(Color.argb(80, 128, 128, 128));
				break;
			case 1:
				paint1.setStrokeColor(Color.RED);
                paint1.setFillColor(Color.argb(80, 238, 99, 99));
				break;
			case 2:
				paint1.setStrokeColor(Color.BLUE);
                paint1.setFillColor(Color.argb(80, 135, 206, 250));
				break;
			default:
				break;
			}
			// The divisor points.length / 2 uses integer division, so it equals the number of
			// pairs read. For "10,20,12,24" the marker lands at (11, 22), and an array of length 5
			// also divides by 2. An empty list returns a marker that has no position and was never
			// added.
			if (geoPointsList.isEmpty()) return geoMarker;
			// marker at the average of the polygon's vertices
			geoMarker.setPosition(new GeoPoint(lat / (points.length / 2),
					lng / (points.length / 2)));
			geoMarker.setIcon(MapUtils.getGeoOrPoiIconDrawable(context,"geo",gName));
			geoMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			geoMarker.setTitle("this is a geo");
			mapView.getOverlays().add(geoMarker);
		} else {
			Polygon paint = null;
			int i = 0;
			while (i + 1 < points.length) {
				double lat = Double.valueOf(points[i]);
				double lng = Double.valueOf(points[i + 1]);
				paint = new Polygon(context);
				switch (type) {
				case 0:
					paint.setStrokeColor(Color.GREEN);
	                paint.setFillColor(Color.argb(80, 0, 238, 0));
					break;
				case 1:
					paint.setStrokeColor(Color.RED);
	                paint.setFillColor(Color.argb(80, 238, 99, 99));
					break;
				case 2:
					paint.setStrokeColor(Color.BLUE);
	                paint.setFillColor(Color.argb(80, 135, 206, 250));
					break;
				default:
					break;
				}
				
				paint.setPoints(Polygon.pointsAsCircle(new GeoPoint(lat, lng), gRadius));
				paint.setStrokeWidth(2f);
		        mapView.getOverlays().add(paint);
				// One marker is moved to each centre in turn, so it ends on the last pair.
				geoMarker.setPosition(new GeoPoint(lat, lng));
				geoMarker.setIcon(MapUtils.getGeoOrPoiIconDrawable(context,"geo",gName));
				geoMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
				geoMarker.setTitle("this is a geo");
				// Removing before adding keeps the marker in the list exactly once and moves it to
				// the end, so it draws above the circles added so far.
				mapView.getOverlays().remove(geoMarker);
				mapView.getOverlays().add(geoMarker);
				i = i + 2;
			}
		}
		// If no pair was read, the marker comes back unpositioned and not on the map.
		return geoMarker;
	}

	
	/**
	 * Returns null and adds nothing when there is neither an alert bit nor motion. Otherwise lat
	 * and lng are unboxed into the GeoPoint, so they must be non-null.
	 */
	public static Marker addParkingAndAlarmImage(long alarmFlags,boolean isMoving,Double lat,Double lng,String address,MapView mapView,Context context) {
		Marker flagImageMarker=null;
		
		boolean isAlertAlarm = false;  
		
		// Any one of these eleven bits counts as an alert. For example, 128 alone is not an alert,
		// but 132 is because it includes bit 4.
		if((alarmFlags & 4l) == 4l || (alarmFlags & 8l) == 8l ||
				(alarmFlags & 16l) == 16l || (alarmFlags & 32l) == 32l 
				|| (alarmFlags & 64l) == 64l ||  (alarmFlags & 256l) == 256l  
				|| (alarmFlags & 1024l) == 1024l || (alarmFlags & 2048l) == 2048l 
				|| (alarmFlags & 4096l) == 4096l || (alarmFlags & 2097152l) == 2097152l 
				|| (alarmFlags & 4194304l) == 4194304l){
	    	isAlertAlarm = true;
		}else{
			isAlertAlarm = false;
		}
		// Alert and moving together use the "red and blue" icon, alert alone uses "red", and
		// moving alone uses "blue"; every branch uses the title "alert".
		if (isAlertAlarm&&isMoving) {
			flagImageMarker = new Marker(mapView);
			flagImageMarker.setPosition(new GeoPoint(lat,lng));
			flagImageMarker.setIcon(MapUtils.getAlertIconDrawable(context,"red and blue"));
			flagImageMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			flagImageMarker.setTitle("alert");
			mapView.getOverlays().add(flagImageMarker);
		} else if (isAlertAlarm) {
			flagImageMarker = new Marker(mapView);
			flagImageMarker.setPosition(new GeoPoint(lat,lng));
			flagImageMarker.setIcon(MapUtils.getAlertIconDrawable(context,"red"));
			flagImageMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			flagImageMarker.setTitle("alert");
			mapView.getOverlays().add(flagImageMarker);
		} else if (isMoving) {
			flagImageMarker = new Marker(mapView);
			flagImageMarker.setPosition(new GeoPoint(lat,lng));
			flagImageMarker.setIcon(MapUtils.getAlertIconDrawable(context,"blue"));
			flagImageMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			flagImageMarker.setTitle("alert");
			mapView.getOverlays().add(flagImageMarker);
		}

		return  flagImageMarker;
	}
    /**
     * @param aStartPt
     * @param aEndPt
     * @param aNPoints,
     *            N
     * @return列表中包含N+1个分界点（起点和终点相同时为空）
     *  
     *         该方法把(aStartPt, aEndPt)这段线段离散为N份，返回这N份中每一份的分界点坐标
     */
    public static List<GeoPoint> getEquidistantPoint(GeoPoint aStartPt,GeoPoint aEndPt, int aNPoints) {
        GeoPoint pt;
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        // The steps are integer microdegrees truncated toward zero, so the last point can fall
        // short of the end. For a latitude going from 0 to 10 in E6 units with aNPoints 3, the
        // step is 3 and the points are 0, 3, 6 and 9. An aNPoints of 0 throws ArithmeticException.
        int incx = (aEndPt.getLatitudeE6() - aStartPt.getLatitudeE6())
                / aNPoints;
        int incy = (aEndPt.getLongitudeE6() - aStartPt.getLongitudeE6())
                / aNPoints;
        for (int i = 0; i <= aNPoints; i++) {
            // When both steps truncate to 0, which happens when the points are equal or the span
            // is smaller than aNPoints microdegrees, no point is added and the list is empty.
            if (incx != 0 || incy != 0) {
                pt = new GeoPoint(aStartPt.getLatitudeE6() + i
                        * incx, aStartPt.getLongitudeE6() + i * incy);
                points.add(pt);
            }
        }
        return points;
    }
}
