/*
 * Resolves journey start or end coordinates to street addresses off the main thread and shows them
 * in a TextView. geocoding packs its arguments into strings and runs a Task on a shared pool of 15
 * threads. The Task asks Google first, falls back to OSM, and posts any address it finds to the
 * server with one retry. Back on the main thread it stores the address in a process-wide cache
 * keyed by Coord. It writes the address only into a view whose tag still equals that Coord. The
 * cache and request maps live on a lazily created singleton.
 */
package com.solvavia.tracker.map;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.MarqueeTextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JourneyReportGeocoding {
    /**
     * Keyed by Coord, so a lookup matches only on bit-identical latitude and longitude;
     * onPostExecute fills it with non-empty addresses only.
     */
    private ConcurrentHashMap<Coord, String> cache = new ConcurrentHashMap<>(32);
    private Map<Coord, Integer> map = new HashMap<>();
    private static JourneyReportGeocoding instance = null;
    private static ExecutorService geocodingThreadPool =
            Executors.newFixedThreadPool(15);

    /**
     * Creates the singleton on first use; both static accessors read from that one instance.
     */
    public static Map cache() {
        if (instance == null) instance = new JourneyReportGeocoding();
        return instance.cache;
    }

    public static Map currentRequest() {
        if (instance == null) instance = new JourneyReportGeocoding();
        return instance.map;
    }

    /**
     * All six values reach doInBackground as strings, in this order, with isStartAddr sent as "1"
     * or "0"; the view is held only weakly, so a discarded view can be collected while the lookup
     * runs.
     */
    public static void geocoding(TextView gmTextView, double lat, double lng, String currentImei, long start_pid, long end_pid, boolean isStartAddr) {
        JourneyReportGeocoding.Task task = new JourneyReportGeocoding.Task(gmTextView);
        task.executeOnExecutor(geocodingThreadPool, String.valueOf(lat), String.valueOf(lng), currentImei, String.valueOf(start_pid), String.valueOf(end_pid), isStartAddr?"1":"0");
    }

    private JourneyReportGeocoding() {
    }

    public static class Task extends AsyncTask<String, Void, String> {

        private WeakReference<TextView> textViewWeakRef;
        public static Object lock = new Object();

        public Callback callback;
        private Coord latLng;

        public Task() {
        }

        public Task(TextView tv) {
            this.textViewWeakRef = new WeakReference<>(tv);
        }

        @Override
        protected String doInBackground(
                String... strings) {
            // Parses the strings back in the order geocoding packed them.
            Double lat = Double.valueOf(strings[0]);
            Double lng = Double.valueOf(strings[1]);
            String currentImei = String.valueOf(strings[2]);
            Long start_pid = Long.valueOf(strings[3]);
            Long end_pid = Long.valueOf(strings[4]);
            boolean isStartAddr = strings[5].equals("1");

            // When both coordinates pass Utils.checkDoubleZero, no lookup happens; latLng stays
            // null, so onPostExecute caches nothing, updates no view and passes null to the
            // callback.
            if (Utils.checkDoubleZero(lat) && Utils.checkDoubleZero(lng))
                return null;
            this.latLng = new Coord(lat, lng);
            String addr = Utils.addressFromGoogleByLatLng(lat, lng);
            // An empty Google answer counts as a miss, just like null, and triggers the OSM
            // lookup.
            if (addr == null || addr.isEmpty()) addr = Utils.addressFromOsmByLatLng(lat, lng);
            if (addr != null && !addr.isEmpty())
                sendAddrToServer(currentImei, start_pid, end_pid, addr, isStartAddr);
            return addr;
        }

        /**
         * A status other than OK sends the identical update a second time, and whatever the second
         * call returns is ignored.
         */
        private void sendAddrToServer(String currentImei, long start_pid, long end_pid, String addr, boolean isStartAddr) {
            OpenAPI.instance().updatejourneyReportAddr(currentImei, start_pid, end_pid, addr, isStartAddr, new OpenAPI.Callback() {
                @Override
                public void callback(StatusCode statusCode, String error) {
                    // retry once on failure
                    if (statusCode != StatusCode.OK) {
                        OpenAPI.instance().updatejourneyReportAddr(currentImei, start_pid, end_pid, addr, isStartAddr, new OpenAPI.Callback() {
                            @Override
                            public void callback(StatusCode statusCode, String error) {

                            }

                        });
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread; null or empty results are not cached, so the same point can
            // be looked up again later.
            if (!TextUtils.isEmpty(result))
                cache().put(latLng, result);

            TextView tv = null;
            if (textViewWeakRef != null) tv = textViewWeakRef.get();
            if (tv != null) {
                // The tag comparison skips a view that has since been bound to another point, so a
                // late answer does not overwrite a newer row.
                Coord coord = (Coord) tv.getTag();
                if(coord != null) {
                    if(coord.equals(latLng)) {
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        if (!TextUtils.isEmpty(result)) {
                            if(tv instanceof MarqueeTextView) ((MarqueeTextView)tv).setText(result);
                            else tv.setText(result);
                        }
                    }
                }
            }
            // Called last, even when the result is null or the view is gone.
            if(callback!=null)callback.callback(result);
        }
    }

    /**
     * Map key for coordinates. equals compares with Double.compare, so 0.0 and -0.0 differ and NaN
     * equals NaN. hashCode mixes the same bit patterns, which keeps the two consistent.
     */
    public static class Coord implements Serializable {
        public double lat;
        public double lng;

        public Coord(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public String toString() {
            return lat + "," + lng;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Coord coord = (Coord) o;
            if (Double.compare(coord.lat, lat) != 0) return false;
            return Double.compare(coord.lng, lng) == 0;
        }

        @Override
        public int hashCode() {
            return 31 * Double.hashCode(lat) + Double.hashCode(lng);
        }
    }


    public interface Callback {
        public void callback(String address);
    }

}
