/*
 * Turns coordinates into street addresses off the main thread and shows them in a TextView or
 * hands them to a Callback. Callers use the two geocoding overloads, which answer from a shared
 * string cache when they can. Otherwise they queue one Task per IMEI, and a later request for the
 * same IMEI is merged into the pending task. A dispatcher thread, started when the singleton is
 * first built, takes one task about every 1.05 seconds and runs it on a three-thread pool. Each
 * task tries one Utils lookup and falls back to another, reports the address to the server, caches
 * it, and then updates its view or callback on the main thread.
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
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

public class ReverseGeocoding {

  /**
   * FIFO of tasks waiting for dispatch; it holds the same objects as taskSet.
   */
  private static LinkedBlockingQueue<Task> taskQueue = new LinkedBlockingQueue<>();

  /**
   * Pending tasks that can still be merged into; the dispatcher removes a task when it takes it,
   * so a later request for that IMEI creates a new task.
   */
  private static HashSet<Task> taskSet = new HashSet<>();

  private static ScheduledExecutorService service;

  private static ExecutorService geocodingThreadPool;

  static {
    // Up to three lookups run at once; the pace of dispatch is set separately by the
    // checkTaskQueue loop.
    geocodingThreadPool = Executors.newFixedThreadPool(3);
    service = Executors.newScheduledThreadPool(2);
  }

  private static ReverseGeocoding instance = null;

  /**
   * Lazily builds the singleton, which also starts the dispatcher thread. Both geocoding overloads
   * call this before queueing, so the thread exists before the first task arrives. Keys are
   * "lat,lng" strings.
   */
  public static Map<String, String> cache() {
    if (instance == null)
      instance = new ReverseGeocoding();
    return instance.cache;
  }

  public static Map currentRequest() {
    if (instance == null)
      instance = new ReverseGeocoding();
    return instance.map;
  }

  public interface Callback {
    void callback(String address);
  }


  private ReverseGeocoding() {
    checkTaskQueue();
  }

  /**
   * Runs forever on a new thread. Each pass dispatches at most one task and then sleeps 1050 ms,
   * so the queue drains at under one lookup per second whatever the pool size.
   */
  private void checkTaskQueue() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          // Taken under the lock that geocoding() merges under, so a task's set entry and
          // fields are not changed while it leaves the set and starts.
          synchronized (ReverseGeocoding.class) {
            if (taskQueue.size() > 0) {
              Task task = taskQueue.poll();
              // Removes the set entry with this IMEI, which is this task, since both geocoding
              // overloads keep at most one pending task per IMEI.
              for (Task t : taskSet) {
                if (t.imei.equals(task.imei)) {
                  taskSet.remove(t);
                  break;
                }
              }
              // Fields are passed as strings in the order doInBackground parses them: lat, lng,
              // pid, imei, alarmCode, time.
              task.executeOnExecutor(geocodingThreadPool, task.lat, task.lng, task.pid, task.imei,
                  String.valueOf(task.alarmCode), String.valueOf(task.time));
            }
          }

          try {
            // An interruption is logged and the loop carries on.
            Thread.sleep(1050);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }).start();
  }

  private Runnable repeatNotSuccAddr = new Runnable() {
    @Override
    public void run() {

    }
  };

  private Map<Coord, Integer> map = new HashMap<>();

  /**
   * caches.
   */
  private ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>(32);

  /**
   * Coordinate pair used as the cache key through toString, and as the TextView tag that
   * onPostExecute compares.
   */
  public static class Coord implements Serializable {
    public double lat;
    public double lng;


    public Coord(double latitude, double longitude) {
      lat = latitude;
      lng = longitude;
    }

    @Override
    public String toString() {
      // E.g. Coord(22.5, 114.1) gives "22.5,114.1", the form of the cache keys that Task writes.
      return lat + "," + lng;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;

      Coord coord = (Coord) o;

      // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
      if (Double.compare(coord.lat, lat) != 0)
        return false;
      return Double.compare(coord.lng, lng) == 0;

    }
  }

  public static class Task extends AsyncTask<String, Void, String> {
    /**
     * Weak, so a queued lookup does not keep a closed view alive; it is null for tasks built
     * without a view.
     */
    private WeakReference<TextView> textViewWeakRef;


    /**
     * Set in doInBackground only when the coordinates are not both zero; otherwise it stays null.
     */
    private Coord latLng;
    public String lat;
    public String lng;
    public String imei;
    public long alarmCode;
    public String pid;
    public long time;
    public Callback callback;

    public static Object lock = new Object();

    public Task(TextView textView) {
      textViewWeakRef = new WeakReference<TextView>(textView);
    }

    public Task(){}

    @Override
    protected String doInBackground(String... params) {
      // A non-numeric pid, alarmCode or time string throws NumberFormatException here.
      double latitude = Double.valueOf(params[0]);
      double longitude = Double.valueOf(params[1]);
      long pid = Long.valueOf(params[2]);
      String imei = String.valueOf(params[3]);
      long alarmCode = Long.valueOf(params[4]);
      long time = Long.valueOf(params[5]);

      // If both coordinates are zero the task ends with null, and nothing is fetched, cached or
      // sent.
      if (Utils.checkDoubleZero(latitude) && Utils.checkDoubleZero(longitude))
        return null;

      latLng = new Coord(latitude, longitude);
      String addr = Utils.addressFromGoogleByLatLng(latitude, longitude);
      // A null or empty result from the first lookup falls back to the second.
      if (addr == null || addr.isEmpty())
        addr = Utils.addressFromOsmByLatLng(latitude, longitude);
      if (addr != null && !addr.isEmpty()) {
        //Send generated address to server.
        sendAddrToServer(pid, addr, imei, alarmCode, time);
      }

      return addr;
    }

    private void sendAddrToServer(Long pid, String addr, String imei, long alarmCode, long time) {
      int isGeo = 0;
      // Any of four alarm bits being set marks the update isGeo = 1. E.g. alarmCode 0, as the car
      // window sends, gives 0, and 0x1800 gives 1.
      if ((alarmCode & 0x800) == 0x800)
        isGeo = 1;
      if ((alarmCode & 0x1000) == 0x1000)
        isGeo = 1;
      if ((alarmCode & 0x800000) == 0x800000)
        isGeo = 1;
      if ((alarmCode & 0x1000000) == 0x1000000)
        isGeo = 1;

      final int finalIsGeo = isGeo;
      // A non-OK status resends the same update once, and the result of that second call is
      // ignored.
      OpenAPI.instance().updateSnapshotAddr(isGeo, imei, addr, pid, time, new OpenAPI.Callback() {
        @Override
        public void callback(StatusCode status, String message) {
          if(status != OpenAPI.Callback.StatusCode.OK) {
            OpenAPI.instance().updateSnapshotAddr(finalIsGeo, imei, addr, pid, time, new OpenAPI.Callback() {
              @Override
              public void callback(StatusCode status, String message) {

              }
            });
          }

        }
      });

    }

    @Override
    protected void onPostExecute(String address) {

      // Runs on the main thread. Empty results are not cached, so the same coordinate is looked up
      // again next time.
      if (!TextUtils.isEmpty(address))
        cache().put(latLng.toString(), address);


      TextView textView = null;
      if (textViewWeakRef != null)
        textView = textViewWeakRef.get();

      if (textView != null) {
        Coord tagCoord = (Coord) textView.getTag();
        // The tag check skips a view that has since been given another coordinate, so a reused
        // view never shows a stale address. A null latLng never matches.
        if (tagCoord != null && tagCoord.equals(this.latLng)) {
          textView.setMovementMethod(LinkMovementMethod.getInstance());
          if (!TextUtils.isEmpty(address)) {
            if (textView instanceof MarqueeTextView)
              ((MarqueeTextView) textView).setText(address);
            else
              textView.setText(address);
          }
        }
      }

      // Called whether or not an address was found, including with null.
      if(callback != null){
        callback.callback(address);
      }

    }


  }

  /**
   * Shares the class lock with the dispatcher loop. On a cache hit it sets the text directly, so
   * call it on the main thread. A cached "Get Address Error" counts as a miss and is queued again.
   */
  public static synchronized void geocoding(final TextView textView, final String lat, final String lng, final String pid, final String imei, final long alarmCode, final long time) {

    String cacheKey = lat + "," + lng;
    if (cache().get(cacheKey) != null) {
      String addr = cache().get(cacheKey);
      if (!addr.equals("Get Address Error")) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (!TextUtils.isEmpty(addr)) {
          if (textView instanceof MarqueeTextView)
            ((MarqueeTextView) textView).setText(addr);
          else
            textView.setText(addr);
        }
        return;
      }
    }

    // Merging replaces the pending task's request data and its TextView, so the latest view gets
    // the address.
    boolean isExist = false;
    for (Task t : taskSet) {
      // Only the latest coordinates for an IMEI are looked up; earlier pending ones are dropped.
      // The task's callback is left as it was.
      if (t.imei.equals(imei)) {
        t.textViewWeakRef = new WeakReference<TextView>(textView);
        t.lat = lat;
        t.lng = lng;
        t.imei = imei;
        t.alarmCode = alarmCode;
        t.pid = pid;
        t.time = time;
        isExist = true;
        break;
      }
    }

    if (!isExist) {
      Task task = new Task(textView);
      task.lat = lat;
      task.lng = lng;
      task.imei = imei;
      task.alarmCode = alarmCode;
      task.pid = pid;
      task.time = time;
      taskSet.add(task);
      taskQueue.offer(task);
    }
  }

  /**
   * Follows the same cache and merge rules as the TextView form. A cache hit calls cb at once on
   * the calling thread, and a merge replaces the callback but keeps any TextView the pending task
   * holds.
   */
  public static synchronized void geocoding(final String lat, final String lng, final String pid, final String imei, final long alarmCode, final long time, final Callback cb) {

    String cacheKey = lat + "," + lng;
    if (cache().get(cacheKey) != null) {
      String addr = cache().get(cacheKey);
      if (!addr.equals("Get Address Error")) {
        if(cb != null)
        cb.callback(addr);
        return;
      }
    }

    boolean isExist = false;
    for (Task t : taskSet) {
      if (t.imei.equals(imei)) {
        t.lat = lat;
        t.lng = lng;
        t.imei = imei;
        t.alarmCode = alarmCode;
        t.pid = pid;
        t.time = time;
        t.callback = cb;
        isExist = true;
        break;
      }
    }

    if (!isExist) {
      Task task = new Task();
      task.callback = cb;
      task.lat = lat;
      task.lng = lng;
      task.imei = imei;
      task.alarmCode = alarmCode;
      task.pid = pid;
      task.time = time;
      taskQueue.offer(task);
      taskSet.add(task);
    }
  }

}
