/*
 * Drives the Settings tab and the screens its rows open, checking both what they show and what the
 * server's live account state holds afterwards. openSettings signs in and waits until the tab
 * shows the user and the permission pref is stored. open follows a row's click to the activity it
 * started and builds that activity by hand. account, config and setConfig read or write the
 * server's state under its lock. Several cases make the access token stale, sometimes also
 * changing the password on the server, to check that a request signs in again and retries or, when
 * that fails, rolls the switch back.
 */
package com.solvavia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.readystatesoftware.viewbadger.BadgeView;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.UserConfigHelper;
import com.solvavia.tracker.util.SwitchButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

public class SettingsTest extends AppTestBase {

    /**
     * The app's default preferences, where the tab keeps its switch states such as mMileORKm and
     * the user_permission it loads.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The Settings tab's view (the home tab has views with the same ids). */
    private static View settingsTab(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainTabSetting)
                return fragment.getView();
        }
        throw new AssertionError("no settings tab");
    }

    /** Signs in, opens the Settings tab and waits for its config and the account's permission. */
    private MainActivity openSettings(String name, String password) {
        MainActivity main = startMain(name, password);
        main.findViewById(R.id.tab_setting).performClick();
        TextView user = settingsTab(main).findViewById(R.id.tv_user_info);
        // The user name showing and user_permission being stored are separate loads; both are
        // awaited before a test touches a switch.
        waitFor(() -> name.equals(user.getText().toString()) && prefs().contains("user_permission"));
        return main;
    }

    /** Taps a row of the Settings tab and starts the activity it asks for, as the system would. */
    private <T extends Activity> T open(MainActivity from, int rowId, Class<T> type) {
        // Started intents without a component are skipped. An empty queue gives null and ends the
        // loop with a NullPointerException.
        settingsTab(from).findViewById(rowId).performClick();
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null);
        // The class check fails plainly when the row started a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The account's configs (or the account itself for key null) in the stand-in's live state. */
    private JSONObject account(String name, String key) {
        // Locks the server because its thread mutates the same state. A name matching no account
        // fails with AssertionError, and a JSONException is rethrown unchecked so callers don't
        // declare it.
        synchronized (server) {
            try {
                JSONArray accounts = server.state().getJSONArray("accounts");
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject a = accounts.getJSONObject(i);
                    if (a.getString("name").equals(name))
                        return key == null ? a : a.getJSONObject(key);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * optString gives the value in string form, so a config stored as the number 1 reads "1".
     */
    private String config(String name, String key) {
        synchronized (server) {
            // The nested lock is reentrant; account takes the same monitor again.
            return account(name, "configs").optString(key);
        }
    }

    private void setConfig(String name, String key, Object value) throws JSONException {
        synchronized (server) {
            // The value goes straight into the server's live configs, so the app sees it only on
            // its next load.
            account(name, "configs").put(key, value);
        }
    }

    /**
     * Fills the latest AlertDialog's edit_text, presses OK, then idles so whatever the answer
     * started has run; both the e-mail and the phone prompts use it.
     */
    private static AlertDialog answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Drags the view down far enough to start its refresh. */
    private static void pull(View view) {
        // Down at y 10, then moves to 100 and 400, then up at 400, all at x 10 and the same
        // timestamp; the test relies on this 390 px drag to start the refresh.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            MotionEvent event = MotionEvent.obtain(t, t, e[0], 10, e[1], 0);
            view.dispatchTouchEvent(event);
            // Each event goes back to the pool once dispatched.
            event.recycle();
        }
    }

    private static BadgeView badgeOver(View target) {
        // The badge is looked for among the target's siblings, and the first BadgeView found is
        // returned.
        ViewGroup container = (ViewGroup) target.getParent();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BadgeView)
                return (BadgeView) container.getChildAt(i);
        }
        throw new AssertionError("no badge");
    }

    /**
     * Covers three unit switches and their server keys, a pull-to-refresh, the alert e-mail flow,
     * a local-only switch, and a refusal once the account loses its edit-profile bit.
     */
    @Test
    public void settingsShowTheConfigAndTheSwitchesKeepWhatTheServerAccepts() throws Exception {
        MainActivity main = openSettings("alice", "alice123");
        View tab = settingsTab(main);
        SwitchButton mileKm = tab.findViewById(R.id.switch_mile_km_ID);
        SwitchButton daylight = tab.findViewById(R.id.daylightSavingTime_switch_ID);
        SwitchButton gallon = tab.findViewById(R.id.switch_l_g_ID);
        SwitchButton email = tab.findViewById(R.id.switch_use_emailID);
        assertEquals(main.getString(R.string.km), text(tab, R.id.mileORkm_string_id));
        assertEquals(main.getString(R.string.standard_time), text(tab, R.id.summer_time));
        assertEquals(main.getString(R.string.liter), text(tab, R.id.lORg_string_id));
        assertEquals("alice@example.com", text(tab, R.id.email_string_id));
        assertTrue(email.getSwitchStatus());
        // The config cached locally for user 101 already holds the server's unit before any
        // change.
        assertEquals("km", new UserConfigHelper(context).getUserConfig(101).optString("measure_unit"));

        mileKm.performClick();
        daylight.performClick();
        gallon.performClick();
        // The prefs change once each request is accepted; the server then holds mile, and "1" for
        // both other settings.
        waitFor(() -> prefs().getBoolean("mMileORKm", false) && prefs().getBoolean("mDaylight_saving_time", false)
                && prefs().getBoolean("galionLitre", false));
        assertEquals("mile", config("alice", "measure_unit"));
        assertEquals("1", config("alice", "daylight_saving_time"));
        assertEquals("1", config("alice", "fuel_unit"));
        assertEquals(main.getString(R.string.mile), text(tab, R.id.mileORkm_string_id));
        assertEquals(main.getString(R.string.summer_time), text(tab, R.id.summer_time));
        assertEquals(main.getString(R.string.gallon), text(tab, R.id.lORg_string_id));
        assertTrue(mileKm.getSwitchStatus() && daylight.getSwitchStatus() && gallon.getSwitchStatus());

        // Pull to refresh shows (and caches) what the server holds now, signing in again when the
        // token has gone stale.
        setConfig("alice", "measure_unit", "km");
        OpenAPI.instance().setAccess_token("stale");
        pull(tab.findViewById(R.id.custom_view));
        waitFor(() -> main.getString(R.string.km).equals(text(tab, R.id.mileORkm_string_id)));
        // The switch follows the refreshed unit too, not just the label.
        assertFalse(mileKm.getSwitchStatus());
        assertEquals("km", new UserConfigHelper(context).getUserConfig(101).optString("measure_unit"));

        // Alert e-mail: off sends the flag; on asks for an address, refusing an invalid one.
        email.performClick();
        // Turning the switch off sends mail_alert "0"; the pref appearing marks the reply.
        waitFor(() -> prefs().contains("enable_alerts_email"));
        assertEquals("0", config("alice", "mail_alert"));
        email.performClick();
        // An invalid address is refused with a toast and the switch stays off. A valid one is sent
        // as alert_email and turns mail_alert on.
        answerDialog("not-an-address");
        assertEquals(main.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(email.getSwitchStatus());
        email.performClick();
        answerDialog("fleet@example.com");
        waitFor(() -> "fleet@example.com".equals(text(tab, R.id.email_string_id)));
        assertEquals("fleet@example.com", config("alice", "alert_email"));
        assertEquals("1", config("alice", "mail_alert"));
        assertTrue(email.getSwitchStatus());

        // The map switch is kept locally.
        ((SwitchButton) tab.findViewById(R.id.switch_use_wifiID)).performClick();
        // Asserted right after the click with no wait, since no request is involved.
        assertTrue(prefs().getBoolean("mMapEnable", false));

        // The server refuses (the account lost its edit-profile bit): the switch goes back.
        synchronized (server) {
            // 7 leaves out bit 8, the edit-profile bit, so the server refuses the next change.
            account("alice", null).put("permission", 7);
        }
        mileKm.performClick();
        // The label flips to mile at once, before the reply, and goes back to km when the refusal
        // arrives; the pref and the server stay unchanged.
        assertEquals(main.getString(R.string.mile), text(tab, R.id.mileORkm_string_id));
        waitFor(() -> main.getString(R.string.km).equals(text(tab, R.id.mileORkm_string_id)));
        assertFalse(mileKm.getSwitchStatus());
        assertFalse(prefs().getBoolean("mMileORKm", true));
        assertEquals("km", config("alice", "measure_unit"));
    }

    /** A unit switch and the password change are refused with str_have_no_permission. */
    private void assertRefused(String name, String password, String passwordMd5) {
        // The switch refusal is asserted without waiting, so it happens on the click itself. The
        // password form is then filled completely so only the permission can stop it. The server
        // keeps its unit and the given stored hash.
        MainActivity main = openSettings(name, password);
        SwitchButton mileKm = settingsTab(main).findViewById(R.id.switch_mile_km_ID);
        mileKm.performClick();
        assertEquals(main.getString(R.string.str_have_no_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(mileKm.getSwitchStatus());
        ChangePasswordActivity change = open(main, R.id.span_change_pwd, ChangePasswordActivity.class);
        // Clearing the recorded toasts makes the next check see a toast from the password submit,
        // not the switch's.
        ShadowToast.reset();
        ((EditText) change.findViewById(R.id.password)).setText(password);
        ((EditText) change.findViewById(R.id.password_new)).setText("secret1");
        ((EditText) change.findViewById(R.id.password_new_2)).setText("secret1");
        change.findViewById(R.id.change_password_bar_right_id).performClick();
        assertEquals(main.getString(R.string.str_have_no_permission), ShadowToast.getTextOfLatestToast());
        assertEquals("km", config(name, "measure_unit"));
        assertEquals(passwordMd5, account(name, null).optString("password_md5"));
    }

    /**
     * The demo account, checked against its stored password hash.
     */
    @Test
    public void demoAccountIsRefused() {
        assertRefused("demo", "demo", "fe01ce2a7fbac8fafaed7c982a04e229");
    }

    /**
     * The same checks for an account refused by its permission bits.
     */
    @Test
    public void accountWithoutThePermissionBitsIsRefused() {
        // carol lacks the edit-profile bit (8) and has the no-password-change bit (64).
        assertRefused("carol", "carol123", "35d9b8a73dad4919a46dfed32701f481");
    }

    /**
     * The wait is on the local notification table for user 101. Both badges, over the notification
     * row and over the tab button, must read 2 and be visible.
     */
    @Test
    public void unreadNotificationsShowAsBadges() throws Exception {
        // Two alarms came in today; the user id stays from the previous session, so the home tab
        // loads the last day's notifications at start.
        server.report("860000000000011", 12.9716, 77.5946, 95, 1, 0x20);
        server.report("860000000000029", 12.9352, 77.6245, 0, 0, 0x10);
        prefs().edit().putInt("user_id", 101).apply();
        MainActivity main = startMain("alice", "alice123");
        waitFor(() -> new NotificationDataHelper(context).query(101).size() == 2);
        main.findViewById(R.id.tab_setting).performClick();
        BadgeView row = badgeOver(settingsTab(main).findViewById(R.id.span_notification_list));
        BadgeView tabButton = badgeOver(main.findViewById(R.id.tab_setting));
        assertEquals("2", row.getText().toString());
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("2", tabButton.getText().toString());
        assertEquals(View.VISIBLE, tabButton.getVisibility());
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheNewPasswordSignsIn() {
        MainActivity main = openSettings("alice", "alice123");
        ChangePasswordActivity change = open(main, R.id.span_change_pwd, ChangePasswordActivity.class);
        EditText current = change.findViewById(R.id.password);
        EditText new1 = change.findViewById(R.id.password_new);
        EditText new2 = change.findViewById(R.id.password_new_2);
        View submit = change.findViewById(R.id.change_password_bar_right_id);
        // Drawables are compared by constant state, which every getDrawable of the same resource
        // shares, while the Drawable objects themselves differ.
        Object red = change.getResources().getDrawable(R.drawable.my_red_shape).getConstantState();

        // Only the first new field is filled: the two empty fields turn red and a toast asks for
        // everything.
        new1.setText("alice456");
        submit.performClick();
        assertEquals(change.getString(R.string.complete_information), ShadowToast.getTextOfLatestToast());
        assertSame(red, current.getBackground().getConstantState());
        assertNotSame(red, new1.getBackground().getConstantState());
        assertSame(red, new2.getBackground().getConstantState());

        current.setText("alice123");
        // The two new passwords differ, so a dialog reports the mismatch before any request.
        new2.setText("alice457");
        submit.performClick();
        assertEquals(change.getString(R.string.two_passwords_not_match),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A wrong current password reaches the server and fails.
        current.setText("wrong");
        new2.setText("alice456");
        submit.performClick();
        waitForToast(change, R.string.modify_failer);

        current.setText("alice123");
        submit.performClick();
        waitForToast(change, R.string.modify_success);
        // Success clears the current field, and a silent sign-in must then work with the new
        // password.
        assertEquals("", current.getText().toString());
        assertSignsInSilently(main);

        // Again with a stale token: the app signs in again (with the stored password) and retries.
        OpenAPI.instance().setAccess_token("stale");
        current.setText("alice456");
        new1.setText("alice789");
        new2.setText("alice789");
        // Cleared so the earlier success toast can't satisfy the next wait.
        ShadowToast.reset();
        submit.performClick();
        waitForToast(change, R.string.modify_success);
        assertSignsInSilently(main);
    }

    /** The next silent sign-in (with the stored credentials) succeeds. */
    private static void assertSignsInSilently(Activity activity) {
        // Clearing the token forces a login. The callback's code passes through an AtomicReference
        // because it may arrive on another thread, and any code ends the wait before OK is
        // asserted.
        OpenAPI.instance().setAccess_token(null);
        AtomicReference<OpenAPI.Callback.StatusCode> result = new AtomicReference<>();
        OpenAPI.instance().login(activity, (code, response) -> result.set(code));
        waitFor(() -> result.get() != null);
        assertEquals(OpenAPI.Callback.StatusCode.OK, result.get());
    }

    @Test
    public void changeLanguageRestartsMainInTheChosenLanguage() {
        MainActivity main = openSettings("alice", "alice123");
        ChangeLanguageActivity activity = open(main, R.id.span_change_language, ChangeLanguageActivity.class);
        ListView list = activity.findViewById(R.id.language_list);
        assertEquals(Constants.supportLnaguage.length, list.getAdapter().getCount());
        assertTrue(((RadioButton) list.getChildAt(0).findViewById(R.id.strategy_radio)).isChecked());
        assertEquals("Deutsch", ((TextView) list.getChildAt(3).findViewById(R.id.strategy_item_text)).getText().toString());

        list.getChildAt(3).findViewById(R.id.strategy_radio).performClick();
        activity.findViewById(R.id.default_language_sumbit_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", prefs().getString("defaultLanguage", ""));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flag is tested as a bit because the restart may carry other flags too.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Back to the system's language (as in a new process): MainActivity applies the choice.
        RuntimeEnvironment.setQualifiers("en");
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("de", restarted.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Start", text(restarted, R.id.tab_home));
        assertEquals("Einstellungen", text(restarted, R.id.tab_setting));
    }

    /**
     * Phone 1 starts on and phone 2 off. Turning 2 on asks for a number, and turning 1 off sends
     * its flag. Then a changed password with a stale token makes the retry fail, the expired-login
     * dialog appears, and switch 2 stays on.
     */
    @Test
    public void alertPhonesAreShownAndSent() throws Exception {
        MainActivity main = openSettings("alice", "alice123");
        AlertPhonesActivity phones = open(main, R.id.span_alert_phone, AlertPhonesActivity.class);
        assertEquals("+919811111111", text(phones, R.id.alert_phone_1));
        assertEquals(View.INVISIBLE, phones.findViewById(R.id.smsEnableShow).getVisibility());
        SwitchButton first = phones.findViewById(R.id.switch_alert_phone_1);
        SwitchButton second = phones.findViewById(R.id.switch_alert_phone_2);
        assertTrue(first.getSwitchStatus());
        assertFalse(second.getSwitchStatus());

        second.performClick();
        answerDialog("+919833333333");
        first.performClick();
        waitFor(() -> prefs().getBoolean("alertPhone2Enable", false) && !prefs().getBoolean("alertPhone1Enable", true));
        assertEquals("+919833333333", text(phones, R.id.alert_phone_2));
        assertEquals("+919833333333", config("alice", "alert_two"));
        assertEquals("1", config("alice", "alert_two_enable"));
        assertEquals("+919811111111", config("alice", "alert_one"));
        assertEquals("0", config("alice", "alert_one_enable"));

        // A stale session whose password was changed elsewhere: signing in again fails too, so
        // the switch goes back.
        synchronized (server) {
            // The stored hash no longer matches the app's saved password, so signing in again
            // fails.
            account("alice", null).put("password_md5", "0");
        }
        OpenAPI.instance().setAccess_token("stale");
        second.performClick();
        String expired = phones.getString(R.string.expires_user_login);
        // String.valueOf turns a null message into "null", so the wait keeps polling instead of
        // throwing until the expired dialog shows.
        waitFor(() -> expired.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(second.getSwitchStatus());
        assertEquals("1", config("alice", "alert_two_enable"));
    }

    /**
     * With sms_alert at 0 the hint shows, switch 1 turns on without a number prompt, and the
     * server's alert_one_enable reads "1".
     */
    @Test
    public void alertPhonesWithSmsAlertsOffShowTheHintAndSendNothing() throws Exception {
        // Set before sign-in so the app loads it with the account's config.
        setConfig("bob", "sms_alert", 0);
        MainActivity main = openSettings("bob", "bob123");
        AlertPhonesActivity phones = open(main, R.id.span_alert_phone, AlertPhonesActivity.class);
        assertEquals(View.VISIBLE, phones.findViewById(R.id.smsEnableShow).getVisibility());
        SwitchButton first = phones.findViewById(R.id.switch_alert_phone_1);
        first.performClick();
        assertTrue(first.getSwitchStatus());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", config("bob", "alert_one_enable"));
    }

    /**
     * About shows the version and link from Constants and its bar title.
     */
    @Test
    public void aboutShowsTheVersionAndLink() {
        MainActivity main = openSettings("alice", "alice123");
        AboutActivity about = open(main, R.id.span_about, AboutActivity.class);
        assertEquals(Constants.version, text(about, R.id.about_version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_description).getVisibility());
        assertEquals(Constants.ABOUT_WEB_LINK, text(about, R.id.about_web_link));
        assertEquals("About", text(about, R.id.action_bar_title));
    }
}
