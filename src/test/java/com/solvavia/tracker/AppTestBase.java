/*
 * Base class for the app's Robolectric tests. Before each test it makes sure Firebase is
 * initialised, clears the app's static and singleton state by reflection, and starts
 * TrackerStubServer from the file named by the "stub.data" system property. After each test it
 * stops the update scheduler and then the server. Subclasses share the server and context fields
 * and use the helpers to sign in, wait for conditions and read views. waitFor is the single
 * waiting mechanism: it alternates idling the main looper with short sleeps, so posted UI work and
 * the app's background threads both make progress.
 */
package com.solvavia.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.POIGEODataAPI;
import com.solvavia.tracker.data.UpdateScheduler;
import com.solvavia.tracker.data.UserDataHelper;
import com.solvavia.tracker.map.JourneyReportGeocoding;
import com.solvavia.tracker.map.ReverseGeocoding;
import com.solvavia.tracker.stub.TrackerStubServer;
import com.solvavia.tracker.util.MarkerIconCache;
import com.solvavia.tracker.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server from its data file for each test, does the platform's part that
 * Robolectric leaves out (Firebase's init provider) and clears the app's singletons between
 * tests. The app's host names reach the stand-in through the hosts file given to the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A new server is started from the data file for every test, so state changed by one test
     * starts fresh in the next.
     */
    protected TrackerStubServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Setting up the provider runs Firebase's initialisation; the check skips it when an app
        // is already registered.
        if (FirebaseApp.getApps(context).isEmpty())
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.solvavia.tracker.firebaseinitprovider");
        // The reset comes before the server starts, so each test begins with no cached token, data
        // or screen references.
        resetSingletons();
        server = TrackerStubServer.start(System.getProperty("stub.data", TrackerStubServer.DEFAULT_DATA_FILE));
    }

    @After
    public void stopServer() throws Exception {
        // The scheduler is stopped before the server, so no refresh is left running against a
        // server that has gone.
        UpdateScheduler.instance().stop();
        server.stop();
    }

    private void resetSingletons() throws Exception {
        // Stopping the scheduler first keeps it from refreshing while its listeners and the caches
        // are cleared below.
        UpdateScheduler.instance().stop();
        // Screens of earlier tests are never destroyed, so they would still get this test's snapshots.
        Field listeners = UpdateScheduler.class.getDeclaredField("mListenerWeakRefs");
        listeners.setAccessible(true);
        ((java.util.Collection<?>) listeners.get(UpdateScheduler.instance())).clear();
        DataCacheManager.instance().clear(null, false);
        // A null access_token means startMain's wait ends only after this test's own sign-in.
        // isShowGoToSignIn is put back to false.
        for (String name : new String[]{"access_token", "isShowGoToSignIn"}) {
            Field field = OpenAPI.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(OpenAPI.instance(), name.equals("access_token") ? null : (Object) false);
        }
        for (String name : new String[]{"data.DBHelper", "data.UserPermission", "data.ProductFunctionSupport"}) {
            // Each named class keeps its object in a static field "instance". Setting that field
            // to null drops the object built in an earlier test.
            Field field = Class.forName("com.solvavia.tracker." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[]{"pois", "geofences", "poiDevices", "geofenceDevices"}) {
            // The POI and geofence lists, and their device lists, are nulled on POIGEODataAPI's
            // instance.
            Field field = POIGEODataAPI.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(POIGEODataAPI.getInstance(), null);
        }
        // The device store DataCacheManager keeps is bound to an earlier test's database.
        Field deviceStore = DataCacheManager.class.getDeclaredField("userDeviceInfoHelper");
        deviceStore.setAccessible(true);
        deviceStore.set(DataCacheManager.instance(), null);
        // Cached addresses are dropped, so the address checks of a test depend only on that test's
        // own lookups.
        ReverseGeocoding.cache().clear();
        // Lookups still queued by an earlier test would hold up this test's ones.
        for (String name : new String[]{"taskQueue", "taskSet"}) {
            Field field = ReverseGeocoding.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.Collection<?>) field.get(null)).clear();
        }
        JourneyReportGeocoding.cache().clear();
        MarkerIconCache.instance().clear();
        // These static screen references would otherwise still point at activities built in an
        // earlier test.
        Utils.mainActivity = null;
        Utils.mySettingTab = null;
        Utils.notifyActivity = null;
        Utils.pushDetailListActivity = null;
    }

    /** Stores an account as SignInActivity does, so the app signs in silently. */
    protected void storeAccount(String name, String password) {
        new UserDataHelper(context).addUserData(name, password);
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Deadline of 20 seconds of wall-clock time. Each round idles the looper, checks the
        // condition, then sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Fails with "timed out" only when the condition is still false after an idle taken
            // past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until a toast with the string shows. */
    protected static void waitForToast(Activity activity, int stringId) {
        String text = activity.getString(stringId);
        // Compares against the latest toast only. A test must reset ShadowToast before the action
        // if an earlier toast could carry the same text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next screen the activity started (a permission request has no component). */
    protected static Intent nextStarted(Activity from) {
        Intent intent;
        do {
            // Skips recorded intents without a component, such as permission requests. If the
            // queue runs out, getNextStartedActivity gives null and the loop fails with a
            // NullPointerException.
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return intent;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Same read as the View overload, but it looks the id up in the whole activity.
     */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts MainActivity signed in as the account, and waits for its vehicles. */
    protected MainActivity startMain(String name, String password) {
        storeAccount(name, password);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits for both a token and at least one cached vehicle, so the tabs have data before
        // tests start clicking.
        waitFor(() -> OpenAPI.instance().getAccess_token() != null && DataCacheManager.instance().size() > 0);
        return main;
    }
}
