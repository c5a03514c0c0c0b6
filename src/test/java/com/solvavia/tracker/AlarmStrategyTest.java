/*
 * Drives the alarm-strategy screens end to end against TrackerStubServer. Each test signs in
 * through MainActivity and opens the strategy list from the Settings tab. It then acts on rows,
 * detail forms and device screens, and checks both the views and the account's "alarm_policies"
 * that the server stores. The helpers follow one pattern: clear toasts, act, then wait on the main
 * looper until the app's answer shows. Server state is changed only inside synchronized(server)
 * blocks and read through a copy. Screens the app starts are built by hand from the intent it
 * recorded, since Robolectric records started activities instead of launching them.
 */
package com.solvavia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class AlarmStrategyTest extends AppTestBase {

    /** Signs in and opens the strategies from the Settings tab's row. */
    private ActivityController<AlarmStrategyActivity> openStrategies(String name, String password) {
        // startMain returns only once a token and at least one vehicle are cached, so the Settings
        // tab below has a signed-in session behind it.
        MainActivity main = startMain(name, password);
        main.findViewById(R.id.tab_setting).performClick();
        // The Settings fragment is found by type among the attached fragments. Clicking its
        // strategy row is what records the intent that nextStarted reads below.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainTabSetting)
                fragment.getView().findViewById(R.id.span_user_alarm_strategy).performClick();
        }
        // setup() runs create through resume, so the strategy screen starts loading its list at
        // once. The caller gets the controller, so it can later pause and resume the screen.
        return Robolectric.buildActivity(AlarmStrategyActivity.class, nextStarted(main)).setup();
    }

    /** The list's row views once it shows count rows. */
    private static List<View> rows(ListView list, int count) {
        // Both counts must match. The adapter's count changes as soon as data arrives, but the
        // child views exist only after a layout pass, which runs while waitFor idles the main
        // looper.
        waitFor(() -> list.getAdapter().getCount() == count && list.getChildCount() == count);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** Taps an enabled submit button (after clearing earlier toasts, the app shows one per answer). */
    private static void tap(View button) {
        // The assert makes a test fail at the button itself when the screen has left it disabled,
        // instead of timing out later on a missing toast.
        assertTrue(button.isEnabled());
        // Resetting before the click means a later waitForToast can only match a toast raised
        // after this tap, not an identical one from an earlier step.
        ShadowToast.reset();
        button.performClick();
    }

    /** Comes back to the list, which reloads it, and waits for its loading HUD to go. */
    private static void returnTo(ActivityController<AlarmStrategyActivity> controller) {
        controller.pause().resume();
        // The latest dialog is read right after resume, so it is the loading HUD this reload
        // opened. Waiting for it to close means the reply has been handled.
        Dialog hud = ShadowDialog.getLatestDialog();
        waitFor(() -> !hud.isShowing());
    }

    private static void confirm() {
        ShadowToast.reset();
        // Presses the positive button of the newest alert dialog. It must therefore follow
        // directly the action that opened the confirmation, with no other alert shown in between.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the caller starts waiting for its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account's policies in the stand-in's live state (a copy). */
    private JSONObject policies(String user) throws JSONException {
        synchronized (server) {
            // Serialising and parsing again gives a detached copy. The caller can then read it
            // outside the lock while the server thread keeps changing its live state.
            return new JSONObject(server.state().getJSONObject("alarm_policies").getJSONObject(user).toString());
        }
    }

    /**
     * Returns the first entry of the copied "strategys" array whose "sname" equals name exactly,
     * or null when no entry does.
     */
    private JSONObject strategy(String user, String name) throws JSONException {
        JSONArray list = policies(user).getJSONArray("strategys");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("sname").equals(name))
                return list.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void listShowsTheDefaultAndSubmitsAnother() throws Exception {
        AlarmStrategyActivity activity = openStrategies("alice", "alice123").get();
        ListView list = activity.findViewById(R.id.strategy_list);
        List<View> rows = rows(list, 2);
        // The account starts with two strategies. Row 0 is "Standard", the default, so only its
        // radio is checked.
        assertEquals("Standard", text(rows.get(0), R.id.strategy_item_text));
        assertTrue(((RadioButton) rows.get(0).findViewById(R.id.strategy_radio)).isChecked());
        assertFalse(((RadioButton) rows.get(1).findViewById(R.id.strategy_radio)).isChecked());

        // Choosing the second row's radio and submitting sends it as the default. The server's
        // "defaultName" must then read "Night watch".
        rows.get(1).findViewById(R.id.strategy_radio).performClick();
        tap(activity.findViewById(R.id.default_strategy_sumbit_btn));
        waitForToast(activity, R.string.modify_success);
        assertEquals("Night watch", policies("alice").getString("defaultName"));

        // A fresh activity built without an intent loads the list from the server again. Its
        // checked radio therefore proves the default was stored, not only kept in the old screen's
        // views.
        AlarmStrategyActivity reloaded = Robolectric.buildActivity(AlarmStrategyActivity.class).setup().get();
        rows = rows(reloaded.findViewById(R.id.strategy_list), 2);
        assertFalse(((RadioButton) rows.get(0).findViewById(R.id.strategy_radio)).isChecked());
        assertTrue(((RadioButton) rows.get(1).findViewById(R.id.strategy_radio)).isChecked());
    }

    @Test
    public void submitAfterAReloadWithoutTheListSendsNothing() throws Exception {
        ActivityController<AlarmStrategyActivity> controller = openStrategies("alice", "alice123");
        ListView list = controller.get().findViewById(R.id.strategy_list);
        // Row 1 is chosen while the list still has strategies, so a choice is pending when the
        // list later comes back empty.
        rows(list, 2).get(1).findViewById(R.id.strategy_radio).performClick();
        // The next reply has no strategies array.
        synchronized (server) {
            // This is the live account object, so removing the array here makes the next list
            // reply carry no strategies.
            server.state().getJSONObject("alarm_policies").getJSONObject("alice").remove("strategys");
        }
        returnTo(controller);
        // Waiting for zero rows confirms that the reload emptied the list before submit is tapped.
        rows(list, 0);
        tap(controller.get().findViewById(R.id.default_strategy_sumbit_btn));
        shadowOf(Looper.getMainLooper()).idle();
        // No toast is awaited after the tap. The check is that "strategys" is still absent on the
        // server, so no submit was stored.
        assertFalse(policies("alice").has("strategys"));
    }

    @Test
    public void aRenameRefusedAfterSigningInAgainEndsWithAnError() throws Exception {
        JSONArray strategies;
        synchronized (server) {
            // This is the server's live array, not a copy, so the later remove(2) changes what the
            // server answers.
            strategies = server.state().getJSONObject("alarm_policies").getJSONObject("alice").getJSONArray("strategys");
            // Adds a third strategy "Day", so the list shows three rows and row 2 can be opened
            // for editing.
            strategies.put(new JSONObject().put("sname", "Day").put("code", 32).put("towed", 0).put("vibration", 0).put("devices", new JSONArray()));
        }
        AlarmStrategyActivity activity = openStrategies("alice", "alice123").get();
        ListView list = activity.findViewById(R.id.strategy_list);
        list.performItemClick(rows(list, 3).get(2), 2, 0);
        AlarmStrategyDetailActivity edit = Robolectric.buildActivity(AlarmStrategyDetailActivity.class, nextStarted(activity)).setup().get();
        // Another client deletes "Day" meanwhile, so the server refuses both attempts.
        synchronized (server) {
            // The removal comes after the detail screen has loaded "Day", so the rename names a
            // strategy the server no longer has.
            strategies.remove(2);
        }
        ((EditText) edit.findViewById(R.id.strategy_name)).setText("Night");
        tap(edit.findViewById(R.id.submit_base_button));
        waitForToast(edit, R.string.error_fail);
        // The screen must end with the error_fail toast and with its progress dialog no longer
        // shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void strategiesAreAddedAndEdited() throws Exception {
        ActivityController<AlarmStrategyActivity> controller = openStrategies("alice", "alice123");
        AlarmStrategyActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.strategy_list);
        rows(list, 2);

        // The title bar's right image button opens the detail form empty, for a new strategy.
        activity.findViewById(R.id.right_img_btn).performClick();
        AlarmStrategyDetailActivity add = Robolectric.buildActivity(AlarmStrategyDetailActivity.class, nextStarted(activity)).setup().get();
        ((EditText) add.findViewById(R.id.strategy_name)).setText("Weekend");
        ((CheckBox) add.findViewById(R.id.cb_sos_alarm)).setChecked(true);
        ((CheckBox) add.findViewById(R.id.cb_into_poi)).setChecked(true);
        ((Spinner) add.findViewById(R.id.spanner_towed)).setSelection(4);
        ((Spinner) add.findViewById(R.id.spanner_vibration)).setSelection(8);
        // Idling lets the spinners' posted selection callbacks run before submit reads the form.
        shadowOf(Looper.getMainLooper()).idle();
        tap(add.findViewById(R.id.submit_base_button));
        waitForToast(add, R.string.modify_success);
        JSONObject weekend = strategy("alice", "Weekend");
        // The ticked boxes arrive as one numeric "code". The spinner positions are not sent as
        // they are: towed position 4 arrives as 200, while vibration position 8 arrives as 8.
        assertEquals(16 + 16777216, weekend.getLong("code"));
        assertEquals(200, weekend.getInt("towed"));
        assertEquals(8, weekend.getInt("vibration"));

        // Back on the list: the new one shows; editing "Standard" renames it and changes its alarms.
        returnTo(controller);
        // returnTo reloaded the list, so it now has three rows with the new strategy last.
        List<View> rows = rows(list, 3);
        assertEquals("Weekend", text(rows.get(2), R.id.strategy_item_text));
        // Opening row 0 must fill the form from "Standard": its name, its ticked boxes and the
        // towed spinner's "100m" label.
        list.performItemClick(rows.get(0), 0, 0);
        AlarmStrategyDetailActivity edit = Robolectric.buildActivity(AlarmStrategyDetailActivity.class, nextStarted(activity)).setup().get();
        EditText name = edit.findViewById(R.id.strategy_name);
        CheckBox speed = edit.findViewById(R.id.cb_speed_alarm);
        assertEquals("Standard", name.getText().toString());
        assertTrue(speed.isChecked() && ((CheckBox) edit.findViewById(R.id.cb_drive_in_from_geo)).isChecked());
        assertFalse(((CheckBox) edit.findViewById(R.id.cb_antitheft_alarm)).isChecked());
        assertEquals("100m", ((Spinner) edit.findViewById(R.id.spanner_towed)).getSelectedItem());
        name.setText("Daily");
        speed.setChecked(false);
        tap(edit.findViewById(R.id.submit_base_button));
        waitForToast(edit, R.string.modify_success);
        // Renaming replaces the entry, so no strategy named "Standard" is left. "Daily" keeps the
        // two devices that Standard had.
        assertNull(strategy("alice", "Standard"));
        JSONObject daily = strategy("alice", "Daily");
        assertEquals(6196 - 32, daily.getLong("code"));
        assertEquals(2, daily.getJSONArray("devices").length());

        returnTo(controller);
        // The rows may be redrawn after the reload's HUD closes, so the test waits for the first
        // row's text instead of asserting it at once.
        waitFor(() -> list.getChildCount() == 3 && "Daily".equals(text(list.getChildAt(0), R.id.strategy_item_text)));
    }

    @Test
    public void swipeDeleteRemovesTheStrategy() throws Exception {
        AlarmStrategyActivity activity = openStrategies("alice", "alice123").get();
        ListView list = activity.findViewById(R.id.strategy_list);
        // The row's swipe-delete view is clicked directly; its listener needs no swipe gesture.
        rows(list, 2).get(1).findViewById(R.id.tv_swipe_delete).performClick();
        // Deleting asks for confirmation first, and confirm() accepts it.
        confirm();
        waitForToast(activity, R.string.modify_success);
        List<View> rows = rows(list, 1);
        assertEquals("Standard", text(rows.get(0), R.id.strategy_item_text));
        assertNull(strategy("alice", "Night watch"));
    }

    @Test
    public void devicesOfAStrategyAreRemovedAndAdded() throws Exception {
        ActivityController<AlarmStrategyActivity> controller = openStrategies("alice", "alice123");
        AlarmStrategyActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.strategy_list);
        // tv_swipe_edit on a row opens that strategy's device screen, not the detail form.
        rows(list, 2).get(0).findViewById(R.id.tv_swipe_edit).performClick();
        AlarmStrategyDeviceActivity standard = Robolectric.buildActivity(AlarmStrategyDeviceActivity.class, nextStarted(activity)).setup().get();
        ListView devices = standard.findViewById(R.id.device_name_list);
        List<View> rows = rows(devices, 2);
        assertEquals("Delivery Van", text(rows.get(0), R.id.simple_item_text));
        assertEquals("Family Car", text(rows.get(1), R.id.simple_item_text));
        // Deleting row 1 drops "Family Car" from the screen's list. Submit then sends the
        // remaining list, so the server holds only the van's IMEI.
        rows.get(1).findViewById(R.id.tv_swipe_delete).performClick();
        rows(devices, 1);
        tap(standard.findViewById(R.id.submit_base_button));
        waitForToast(standard, R.string.modify_success);
        assertEquals("[\"860000000000011\"]", strategy("alice", "Standard").getJSONArray("devices").toString());

        // Night watch: the add screen offers only the device that is in no strategy now.
        returnTo(controller);
        rows(list, 2);
        // After the reload, "Night watch" is row 1, and its device list starts with "Truck 7"
        // only.
        list.getChildAt(1).findViewById(R.id.tv_swipe_edit).performClick();
        AlarmStrategyDeviceActivity night = Robolectric.buildActivity(AlarmStrategyDeviceActivity.class, nextStarted(activity)).setup().get();
        devices = night.findViewById(R.id.device_name_list);
        assertEquals("Truck 7", text(rows(devices, 1).get(0), R.id.simple_item_text));
        night.findViewById(R.id.right_img_btn).performClick();
        // The add screen is started for a result, so its intent is taken from the for-result
        // queue. Its result is handed back by hand below.
        ShadowActivity.IntentForResult request = shadowOf(night).getNextStartedActivityForResult();
        AlarmStrategyAddNewDeviceActivity add = Robolectric.buildActivity(AlarmStrategyAddNewDeviceActivity.class, request.intent).setup().get();
        List<View> offered = rows(add.findViewById(R.id.device_name_list), 1);
        CheckBox familyCar = offered.get(0).findViewById(R.id.simple_checkbox_item);
        assertEquals("Family Car", familyCar.getText().toString());
        assertFalse(familyCar.isChecked());
        familyCar.performClick();
        tap(add.findViewById(R.id.submit_base_button));
        assertTrue(add.isFinishing());
        // receiveResult delivers the add screen's result code and intent to the "Night watch"
        // screen, which then shows "Family Car" as its second row.
        shadowOf(night).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals("Family Car", text(rows(devices, 2).get(1), R.id.simple_item_text));
        tap(night.findViewById(R.id.submit_base_button));
        waitForToast(night, R.string.modify_success);
        // The added device is stored after the existing one in the strategy's "devices" array.
        assertEquals("[\"860000000000037\",\"860000000000029\"]", strategy("alice", "Night watch").getJSONArray("devices").toString());
    }

    @Test
    public void demoAccountCannotChangeTheDevices() throws Exception {
        synchronized (server) {
            // The "demo" account gets policies with one strategy and one device before sign-in, so
            // its list shows exactly one row.
            server.state().getJSONObject("alarm_policies").put("demo", new JSONObject().put("defaultName", "Demo")
                    .put("strategys", new JSONArray().put(new JSONObject().put("sname", "Demo").put("code", 32).put("towed", 0)
                            .put("vibration", 0).put("devices", new JSONArray().put("860000000000052")))));
        }
        AlarmStrategyActivity activity = openStrategies("demo", "demo").get();
        rows(activity.findViewById(R.id.strategy_list), 1).get(0).findViewById(R.id.tv_swipe_edit).performClick();
        AlarmStrategyDeviceActivity screen = Robolectric.buildActivity(AlarmStrategyDeviceActivity.class, nextStarted(activity)).setup().get();
        ListView devices = screen.findViewById(R.id.device_name_list);
        rows(devices, 1).get(0).findViewById(R.id.tv_swipe_delete).performClick();
        tap(screen.findViewById(R.id.submit_base_button));
        // The demo account's submit is answered with str_have_no_permission. The server still
        // lists its single device, so the removal never took effect.
        waitForToast(screen, R.string.str_have_no_permission);
        assertEquals(1, strategy("demo", "Demo").getJSONArray("devices").length());
    }
}
