/*
 * Keeps a websocket to the tracking server open for a signed-in user and passes "snapshot" events
 * to registered listeners on the Handler's thread. schedule first stops any earlier session. It
 * then opens a connection that signs in with the given token and starts a watchdog. Every 15
 * seconds the watchdog reconnects if the socket is missing, still pending or closed. stop cancels
 * both the watchdog and the socket. Listeners are held by weak references, and registering or
 * removing them is independent of schedule and stop.
 */
package com.solvavia.tracker.data;

import android.os.Handler;
import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateScheduler {

    /**
     * snapshotsReceived gets the message's "data" object, which is null when the message has none.
     */
    public  interface Listener {
        void snapshotsReceived(JSONObject snapshot);
    }

    /**
     * Points to the next queued run of mScheduleTask. It is replaced on every reschedule, so stop
     * can cancel whichever run is pending.
     */
    private Future mCurrentFuture;
    private String userId;
    /**
     * Built once per schedule call and reused by the watchdog for every reconnect, so each new
     * connection signs in with the same token.
     */
    private AsyncHttpClient.WebSocketConnectCallback webSocketConnectCallback;
    private com.koushikdutta.async.future.Future<WebSocket> websocket;
    /**
     * Weak references do not keep listeners alive. A caller must hold its own strong reference, or
     * it silently stops receiving snapshots.
     */
    private List<WeakReference<Listener>> mListenerWeakRefs = Collections
            .synchronizedList(new ArrayList<WeakReference<Listener>>());
    private Object lock = new Object();

    /**
     * Starts at 0 and becomes 15 on the watchdog's first run. It is never reset, so every later
     * reschedule waits 15 seconds.
     */
    private Integer mDelaySeconds = 0;


    private ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(2);

    private boolean mStopped = false;

    public static UpdateScheduler instance() {
        return SingletonHolder.instance;
    }

    /**
     * stop runs first, outside the lock, so the previous socket and watchdog are torn down before
     * new ones start.
     */
    public void schedule(final String userId) {
        stop();
        synchronized (lock) {
            this.userId = userId;
            // The first watchdog run comes 15 seconds after the initial connect attempt made
            // below.
            mCurrentFuture = mScheduler.schedule(mScheduleTask, 15, TimeUnit.SECONDS);
            mStopped = false;

            webSocketConnectCallback = new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, final WebSocket webSocket) {
                    // A failed connect is only logged. The next watchdog run sees no open socket
                    // and tries again.
                    if (ex != null) {
                        ex.printStackTrace();
                        return;
                    }

                    JSONObject obj = new JSONObject();
                    try {
                        // This userId is the captured parameter, not the field that stop clears.
                        obj.put("token", userId);
                        obj.put("event", "signin");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    webSocket.send(obj.toString());
                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        @Override
                        public void onStringAvailable(String s) {
                            try {
                                final JSONObject message = new JSONObject(s);
                                if (message.optString("event").equals("snapshot")) {
                                    // Cleared references are skipped here. They are removed only
                                    // by registerListener or unregisterListener.
                                    for (Iterator<WeakReference<Listener>> iter = mListenerWeakRefs.iterator();
                                         iter.hasNext(); ) {
                                        final WeakReference<Listener> listenerWeakRef = iter.next();
                                        final Listener listener = listenerWeakRef.get();
                                        if (listener != null) {
                                            // Posting to mHandler makes listeners run on that
                                            // handler's thread instead of the socket callback's
                                            // thread.
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.snapshotsReceived(message.optJSONObject("data"));
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    webSocket.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                            // Binary frames are discarded by recycling their buffers unread.
                            byteBufferList.recycle();
                        }
                    });

                    webSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception e) {
                            // Closing triggers no reconnect here. The watchdog finds the closed
                            // socket on its next run.
                            Log.i("websocket", "websocket is closed");
                        }
                    });
                }
            };

            websocket = AsyncHttpClient.getDefaultInstance().websocket("wss://tracker.example:8888/websocket", (String) null, webSocketConnectCallback);
        }
    }

    public void stop() {
        synchronized (lock) {
            if (mCurrentFuture != null) {
                mCurrentFuture.cancel(true);
            }

            userId = "";

            // Stops later watchdog runs from reconnecting and from queuing themselves again.
            mStopped = true;

            // An established socket is closed, and a still-pending connect is cancelled below. The
            // reference is then dropped.
            if (websocket != null && websocket.tryGet() != null) {
                websocket.tryGet().close();
            }

            if (websocket != null) {
                websocket.cancel();
            }

            websocket = null;
        }
    }

    public void registerListener(Listener listener) {
        synchronized (lock) {
            boolean found = false;
            // One pass both prunes cleared references and checks for the listener by identity, so
            // registering the same object twice keeps one entry.
            for (Iterator<WeakReference<Listener>> iter = mListenerWeakRefs.iterator(); iter.hasNext(); ) {
                Listener l = iter.next().get();
                if (l == null) {
                    // Clean up weak references whose target has been destroyed
                    iter.remove();
                    continue;
                }
                if (l == listener) {
                    found = true;
                }
            }
            if (!found) {
                mListenerWeakRefs.add(new WeakReference<Listener>(listener));
            }
        }
    }

    public void unregisterListener(Listener listener) {
        synchronized (lock) {
            for (Iterator<WeakReference<Listener>> iter = mListenerWeakRefs.iterator(); iter.hasNext(); ) {
                Listener l = iter.next().get();
                // Removes every entry for this listener, plus any cleared references.
                if (l == null || l == listener) {
                    // Remove the given listener and any cleared references
                    iter.remove();
                    continue;
                }
            }
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the singleton. The
     * first instance() call must therefore come from a thread that has a Looper.
     */
    private Handler mHandler = new Handler();

    private Runnable mScheduleTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (!mStopped) {
                    try {

                        // tryGet is also null while a connect is still pending, so a slow connect
                        // is cancelled and followed by a fresh attempt.
                        if (websocket == null || websocket.tryGet() == null ||
                                (websocket.tryGet() != null && !websocket.tryGet().isOpen())) {
                            if (websocket != null) {
                                websocket.cancel();
                            }
                            websocket = AsyncHttpClient.getDefaultInstance().websocket("wss://tracker.example:8888/websocket", (String) null,
                                    webSocketConnectCallback);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The first run raises the delay from 0 to 15 seconds, and later runs leave it there.
            if (mDelaySeconds == 0) {
                mDelaySeconds = 15;
            }

            // mStopped is checked again after the lock is released, so a stop made during this run
            // ends the cycle instead of queuing another run.
            if (!mStopped) {
                mCurrentFuture = mScheduler.schedule(mScheduleTask, mDelaySeconds, TimeUnit.SECONDS);
            }
        }
    };


    private static class SingletonHolder {
        static UpdateScheduler instance = new UpdateScheduler();
    }
}
