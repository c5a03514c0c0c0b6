/*
 * Builds and caches marker bitmaps for two map engines: Google Maps gets BitmapDescriptors and
 * osmdroid gets Drawables from the same builders at different scale factors. Each builder first
 * checks MarkerIconCache under a key ending in the tag "google" or "osm". On a miss it decodes a
 * mipmap resource found by name, composes it on an ARGB_4444 canvas, scales it by base and stores
 * the result under that same key. Device markers may carry the device photo inside a circle, and
 * point-of-interest markers a red text label above the icon. Bearing helpers give the heading
 * between two points in degrees.
 */
package com.solvavia.tracker.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solvavia.tracker.util.MarkerIconCache;
import com.solvavia.tracker.util.PhotoUtils;

import org.osmdroid.util.GeoPoint;

public class MapUtils {

    /**
     * Leaves the marker's current icon in place when no bitmap can be produced, which happens on a
     * cache miss with a null context.
     */
    public static void setDeviceMarkerIcon(Marker marker, Context context, String deviceName, String imgName) {
        BitmapDescriptor icon = getDeviceIcon(context, deviceName, imgName);
        if (icon != null) marker.setIcon(icon);
    }

    /**
     * Scale factor is 1.2 here against 2.7 for osmdroid in getAlertIconDrawable; both use the same
     * cache prefix and differ only in tag.
     */
    public static BitmapDescriptor geAlertIcon(Context context, String iconName) {
        Bitmap bitmap = getParkingAndAlarmImageBitmap(context, iconName, 1.2f, "google");
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Drawable getAlertIconDrawable(Context context, String iconName) {
        Bitmap bitmap = getParkingAndAlarmImageBitmap(context, iconName, 2.7f, "osm");
        return new BitmapDrawable(bitmap);
    }

    /**
     * Returns null whenever getDeviceIconBitmap does, so callers of the descriptor must handle
     * null.
     */
    public static BitmapDescriptor getDeviceIcon(Context context, String deviceName, String imgName) {
        Bitmap bitmap = getDeviceIconBitmap(context, deviceName, imgName, 0.7f, "google");
        return bitmap == null ? null : BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Drawable getDeviceIconDrawable(Context context, String deviceName, String imgName) {
        Bitmap bitmap = getDeviceIconBitmap(context, deviceName, imgName, 2.0f, "osm");
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }

    private static Bitmap getPhoto(String imei) {
        return PhotoUtils.getPhoto(imei, 6400);
    }

    /**
     * Each image has two possible cache keys: imgName-tag when the device has no photo, and
     * deviceName-imgName-tag when it has one, so devices without a photo share one bitmap per
     * image and tag. The photo is looked up first on every call because it decides the key. A null
     * context returns null only on a cache miss.
     */
    public static Bitmap getDeviceIconBitmap(Context context, String deviceName, String imgName, float base, String tag) {
        Bitmap photo = PhotoUtils.getPhoto(deviceName);
        Bitmap bitmap;
        if (photo == null)
            bitmap = MarkerIconCache.instance().getBitmapFromMemCache(String.format("%s-%s", imgName, tag));
        else
            bitmap = MarkerIconCache.instance().getBitmapFromMemCache(String.format("%s-%s-%s", deviceName, imgName, tag));
        if (bitmap != null) return bitmap;

        if (context == null) return null;
        int res = context.getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        Bitmap bmSrc = BitmapFactory.decodeResource(context.getResources(), res);
        int width = bmSrc.getWidth();
        // Working copy the size of the source; it becomes the result only when a photo is drawn,
        // otherwise the plain source is scaled instead.
        Bitmap tmpBack = Bitmap.createBitmap(width, bmSrc.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(tmpBack);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        canvas.drawBitmap(bmSrc, 0, 0, paint);

        if (photo != null) {
            // draw the device photo clipped into the circle of the marker
            Path mPath = new Path();
            // Centre and radius follow from the source width with integer division; for width 100
            // the centre is 50,55 and the radius 29. The photo is stretched into the square 20,25
            // to 80,85, and the clip keeps only its circular part.
            mPath.addCircle(width / 2, width / 2 + 5,
                    (width - 42) / 2, Path.Direction.CW);
            canvas.clipPath(mPath);
            canvas.drawBitmap(photo, new Rect(0, 0, photo.getWidth(), photo.getHeight()),
                    new Rect(20, 25, width - 20, width - 15), paint);
            Matrix matrix = new Matrix();
            // Scaling happens after composing, so the photo shrinks or grows with the frame; base
            // 0.7 on a 100 px wide source gives a 70 px result.
            matrix.postScale(base, base);
            bmSrc = Bitmap.createBitmap(tmpBack, 0, 0,
                    tmpBack.getWidth(), tmpBack.getHeight(), matrix, true);
            MarkerIconCache.instance().addBitmapToMemoryCache(String.format("%s-%s-%s", deviceName, imgName, tag), bmSrc);

        } else {
            Matrix matrix = new Matrix();
            matrix.postScale(base, base);
            bmSrc = Bitmap.createBitmap(bmSrc, 0, 0,
                    bmSrc.getWidth(), bmSrc.getHeight(), matrix, true);
            MarkerIconCache.instance().addBitmapToMemoryCache(String.format("%s-%s", imgName, tag), bmSrc);
        }

        return bmSrc;
    }

    /**
     * Initial bearing from A to B in degrees clockwise from north, from 0 up to but not including
     * 360. Negating atan2 of the reversed longitude difference gives the usual formula. For A at
     * 0,0 and B at 0,1, dLon is minus one degree in radians, y is negative and x is 0. atan2 then
     * gives minus pi/2, which the negation turns into 90, due east.
     */
    public static double calculateBearing(GeoPoint latlngA, GeoPoint latlgnB) {
        double lat1 = latlngA.getLatitude() * Math.PI / 180;
        double long1 = latlngA.getLongitude() * Math.PI / 180;
        double lat2 = latlgnB.getLatitude() * Math.PI / 180;
        double long2 = latlgnB.getLongitude() * Math.PI / 180;

        double dLon = (long1 - long2);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double bearing = -Math.atan2(y, x);
        // Moves results from the range minus pi to 0 into pi to 2 pi; for B due south of A the
        // negated atan2 is minus pi, which becomes pi, so 180 degrees.
        if (bearing < 0)
            bearing += 2 * Math.PI;

        return bearing * 180 / Math.PI;
    }

    /**
     * Same computation as the GeoPoint overload, for Google Maps coordinates.
     */
    public static double calculateBearing(LatLng latlngA, LatLng latlgnB) {
        double lat1 = latlngA.latitude * Math.PI / 180;
        double long1 = latlngA.longitude * Math.PI / 180;
        double lat2 = latlgnB.latitude * Math.PI / 180;
        double long2 = latlgnB.longitude * Math.PI / 180;

        double dLon = (long1 - long2);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double bearing = -Math.atan2(y, x);
        if (bearing < 0)
            bearing += 2 * Math.PI;

        return bearing * 180 / Math.PI;
    }

    public static BitmapDescriptor getGeoOrPoiIcon(Context context, String symbol, String text) {
        Bitmap bitmap = getGeoOrPoiIconBitmap(context, symbol, text, 1.2f, "google");
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Drawable getGeoOrPoiIconDrawable(Context context, String symbol, String text) {
        Bitmap bitmap = getGeoOrPoiIconBitmap(context, symbol, text, 2.2f, "osm");
        return new BitmapDrawable(bitmap);
    }

    /**
     * Cached under text-symbol-tag, so the same icon with a different label is a separate entry.
     * Text size 30 is in pixels before scaling, so the final label grows with base, 1.2 or 2.2.
     */
    private static Bitmap getGeoOrPoiIconBitmap(Context context, String symbol, String text, float base, String tag) {

        Bitmap bitmap = MarkerIconCache.instance().getBitmapFromMemCache(String.format("%s-%s-%s", text, symbol, tag));
        if (bitmap != null) return bitmap;

        if (context == null) return null;
        int res = context.getResources().getIdentifier(symbol, "mipmap", context.getPackageName());
        Bitmap bitmapGeo = BitmapFactory.decodeResource(context.getResources(), res);

        int iconWidth = bitmapGeo.getWidth();
        bitmap = Bitmap.createBitmap(iconWidth, bitmapGeo.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmapGeo, 0, 0, new Paint());

        Paint textpaint = new Paint();

        textpaint.setColor(Color.RED);
        textpaint.setTextSize(30);
        textpaint.setStrokeWidth(2);
        float textWidth = getFontlength(textpaint, text);
        float textHeight = getFontHeight(textpaint);

        // Text bitmap is measured width (at least 1 px, for an empty label) by descent minus
        // ascent, with the baseline one ascent below its top edge.
        Bitmap textbitmap = Bitmap.createBitmap(Math.max(1, (int) textWidth), (int) textHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas2 = new Canvas(textbitmap);
        canvas2.drawText(text, 0, -textpaint.ascent(), textpaint);

        // text label above the icon, both centred on the wider one
        Bitmap resultBmp;
        // Result is as wide as the wider of icon and label, and as tall as both stacked, with the
        // 2 px gap below the label when the icon is wider.
        if (iconWidth > textWidth)
            resultBmp = Bitmap.createBitmap(iconWidth,
                    textbitmap.getHeight() + bitmap.getHeight() + 2,
                    textbitmap.getConfig());
        else
            resultBmp = Bitmap.createBitmap((int) textWidth,
                    textbitmap.getHeight() + bitmap.getHeight(),
                    textbitmap.getConfig());
        Canvas cv = new Canvas(resultBmp);
        if (iconWidth > textWidth) {
            // Icon wider: the label is centred over the icon and the icon sits 2 px below it; for
            // icon width 80 and label width 50 the label starts at x 15.
            int location = (int) (iconWidth - textWidth) / 2;
            cv.drawBitmap(textbitmap, location, 0, null);
            cv.drawBitmap(bitmap, 0, textbitmap.getHeight() + 2, null);
        } else {
            // Label as wide or wider: the label starts at x 0 and the icon is centred under it at
            // the label's float height, with no gap; for label 100 and icon 60 the icon starts at
            // x 20.
            int location = (int) (textWidth - iconWidth) / 2;
            cv.drawBitmap(textbitmap, 0, 0, null);
            cv.drawBitmap(bitmap, location, textHeight, null);
        }

        Matrix matrix = new Matrix();
        matrix.postScale(base, base);
        resultBmp = Bitmap.createBitmap(resultBmp,
                0, 0,
                resultBmp.getWidth(), resultBmp.getHeight(), matrix, true);

        MarkerIconCache.instance().addBitmapToMemoryCache(String.format("%s-%s-%s", text, symbol, tag), resultBmp);

        return resultBmp;
    }

    private static Bitmap getParkingAndAlarmImageBitmap(Context context, String symbol, float base, String tag) {

        // The constant prefix keeps these entries apart from point-of-interest keys built from the
        // same symbol and tag.
        Bitmap bitmap = MarkerIconCache.instance().getBitmapFromMemCache(String.format("%s-%s-%s", "parking and alarm", symbol, tag));
        if (bitmap != null) return bitmap;

        // This symbol builds one image from two mipmaps, drawing red over blue from the top-left
        // corner; the canvas takes blue's size, so any part of red beyond it is cut off.
        if (symbol.equals("red and blue")) {

            int res2 = context.getResources().getIdentifier("blue", "mipmap", context.getPackageName());
            Bitmap bm0Src = BitmapFactory.decodeResource(context.getResources(), res2);

            bitmap = Bitmap.createBitmap(bm0Src.getWidth(), bm0Src.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bm0Src, 0, 0, new Paint());

            int res = context.getResources().getIdentifier("red", "mipmap", context.getPackageName());
            Bitmap bm1Src = BitmapFactory.decodeResource(context.getResources(), res);
            canvas.drawBitmap(bm1Src, 0, 0, new Paint());

        } else {
            int res = context.getResources().getIdentifier(symbol, "mipmap", context.getPackageName());
            bitmap = BitmapFactory.decodeResource(context.getResources(), res);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(base, base);
        // When decoding yields null, nothing is scaled or cached, and null is returned.
        if (bitmap != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            MarkerIconCache.instance().addBitmapToMemoryCache(String.format("%s-%s-%s", "parking and alarm", symbol, tag), bitmap);
        }
        return bitmap;
    }

    public static float getFontlength(Paint paint, String str) {
        return paint.measureText(str);
    }

    /**
     * Full line height: ascent is negative above the baseline, so descent minus ascent adds both
     * extents.
     */
    public static float getFontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * Leading plus the ascent's height above the baseline; descent is not included.
     */
    public static float getFontLeading(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.leading - fm.ascent;
    }

}
