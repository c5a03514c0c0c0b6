/*
 * Exercises the vehicle screens against the base class's test server, signed in as Alice through
 * startMain. Covered are the list, detail edits, device-password settings in miles, APN by SMS,
 * the fuel sensor and its table, adding vehicles, and QR scanning. The helpers walk Settings to
 * the vehicle list and on to details or the new-vehicle form, building each child activity from
 * the intent its parent started. Every change is then checked in the server's stored device JSON
 * and, where the app keeps it, in DataCacheManager.
 */
package com.solvavia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.util.SegmentView;
import com.solvavia.tracker.util.SegmentView1;
import com.solvavia.tracker.util.SwitchButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

public class VehiclesTest extends AppTestBase {
    /**
     * IMEI of Alice's first vehicle, shown as Delivery Van.
     */
    private static final String VAN = "860000000000011";

    /**
     * A ListView creates its row views only during layout, so the list is measured and laid out at
     * 1080x1920 before the child is read. Because layout starts at the top, a position equals its
     * child index for every row that fits.
     */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /** Types into the dialog's own field (if it has one) and presses OK, as the user does. */
    private static void answer(String input) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View view = shadowOf(dialog).getView();
        if (input != null)
            (view instanceof EditText ? (EditText) view : (EditText) view.findViewById(R.id.edit_text)).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings tab -> span_devices_setting: the vehicle list. */
    private ActivityController<VehicleListActivity> vehicleList(MainActivity main) {
        // The devices row lives on the Settings page, so that tab is opened first.
        main.findViewById(R.id.tab_setting).performClick();
        main.findViewById(R.id.span_devices_setting).performClick();
        return Robolectric.buildActivity(VehicleListActivity.class, nextStarted(main)).setup();
    }

    /** The vehicle list's row of the device opens its details. */
    private VehicleDetailsActivity details(MainActivity main, String imei) {
        // Clicks every row whose IMEI label matches, then builds the details screen from the
        // intent the list started.
        VehicleListActivity list = vehicleList(main).get();
        ListView listView = list.findViewById(R.id.vehicle_list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (text(row(listView, i), R.id.vehicle_item_imei).equals(imei))
                listView.performItemClick(row(listView, i), i, i);
        }
        return Robolectric.buildActivity(VehicleDetailsActivity.class, nextStarted(list)).setup().get();
    }

    @Test
    public void vehicleListOpensDetailsAndAddingOne() {
        MainActivity main = startMain("alice", "alice123");
        VehicleListActivity list = vehicleList(main).get();
        ListView listView = list.findViewById(R.id.vehicle_list);
        // Rows come in the order the server lists Alice's vehicles.
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Delivery Van", text(row(listView, 0), R.id.vehicle_item_name));
        assertEquals("Family Car", text(row(listView, 1), R.id.vehicle_item_name));
        assertEquals("Truck 7", text(row(listView, 2), R.id.vehicle_item_name));

        // The second row is Family Car, so details open with its IMEI.
        listView.performItemClick(row(listView, 1), 1, 1);
        Intent details = nextStarted(list);
        assertEquals(VehicleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("860000000000029", details.getStringExtra("imei"));

        list.findViewById(R.id.right_img_btn).performClick();
        assertEquals(NewVehicleActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void detailsShowTheConfigAndSubmitIt() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        VehicleDetailsActivity activity = details(main, VAN);
        // Idling lets the loaded configuration fill the fields before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = activity.findViewById(R.id.vehicleDetails_name_id);
        Spinner timeZone = activity.findViewById(R.id.spinner_time_zone);
        Spinner fuelType = activity.findViewById(R.id.spanner_fuel_type);
        EditText price = activity.findViewById(R.id.vehicleDetails_FuelCost_id);
        assertEquals("Delivery Van", name.getText().toString());
        assertEquals("+919800000011", text(activity.getWindow().getDecorView(), R.id.vehicleDetails_sim_id));
        // The time-zone spinner offers 34 entries and starts on the van's stored zone.
        assertEquals(34, timeZone.getAdapter().getCount());
        assertEquals("GMT+5:30", timeZone.getSelectedItem());
        // Consumption and price are shown with three decimals.
        assertEquals("8.000", text(activity.getWindow().getDecorView(), R.id.vehicleDetails_Urban_id));
        assertEquals("12.000", text(activity.getWindow().getDecorView(), R.id.vehicleDetails_ExtraUrban_id));
        assertEquals("1.200", price.getText().toString());
        // The van has a fuel sensor: "hardware", whose box opens the fuel settings.
        assertEquals(1, fuelType.getSelectedItemPosition());
        activity.findViewById(R.id.hareware_fuel_box).performClick();
        Intent fuel = nextStarted(activity);
        assertEquals(DeviceFuelSettingActivity.class.getName(), fuel.getComponent().getClassName());
        assertEquals(VAN, fuel.getStringExtra("curImei"));

        name.setText("Delivery Van 100%");
        // Position 12 is sent as time_zone "8", as asserted below.
        timeZone.setSelection(12, true);
        // A price that is only a separator still enables submit, because the field changed.
        price.setText(".");
        shadowOf(Looper.getMainLooper()).idle();
        View submit = activity.findViewById(R.id.submit_base_button);
        assertTrue(submit.isEnabled());
        // A lone separator is no price: nothing is sent and the wait ends with the failure.
        submit.performClick();
        waitForToast(activity, R.string.modify_failer);
        // The progress dialog is closed once the failure toast shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        price.setText("1.5");
        submit.performClick();
        waitForToast(activity, R.string.modify_success);
        JSONObject config = server.device(VAN).getJSONObject("config");
        // The name reaches the server form-encoded: the space becomes + and % becomes %25.
        assertEquals("Delivery+Van+100%25", config.getString("name"));
        assertEquals("8", config.getString("time_zone"));
        assertEquals(1.5, config.getDouble("fuel_price"), 1e-6);
        // The cache is updated with the new zone as well as the server.
        assertEquals("8", DataCacheManager.instance().getByImei(VAN).getJSONObject("config").getString("time_zone"));
        // After a successful submit the button stays disabled until the next change.
        assertFalse(submit.isEnabled());

        // The vehicle list shows the new name from the cache, stored encoded as the server's; the
        // home list once the van reports.
        assertEquals("Delivery Van 100%", text(row(vehicleList(main).get().findViewById(R.id.vehicle_list), 0), R.id.vehicle_item_name));
        // A plain report with zero speed and flags makes the home list redraw the van's row under
        // its new name.
        server.report(VAN, 13.0285, 77.5197, 0, 0, 0);
        ListView home = main.findViewById(R.id.list);
        waitFor(() -> text(row(home, 0), R.id.tv_title_detail).equals("Delivery Van 100%"));
    }

    @Test
    public void aTimeZonePickedAfterTheApnTabEnablesSubmit() {
        VehicleDetailsActivity activity = details(startMain("alice", "alice123"), VAN);
        ((SegmentView1) activity.findViewById(R.id.apn_segmentView1_id)).getChildAt(1).performClick();
        ((SegmentView) activity.findViewById(R.id.apn_segmentView_id)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner timeZone = activity.findViewById(R.id.spinner_time_zone);
        assertEquals("GMT+5:30", timeZone.getSelectedItem());
        // The zone is still the stored one, so nothing differs yet and submit stays disabled.
        assertFalse(activity.findViewById(R.id.submit_base_button).isEnabled());
        timeZone.setSelection(12, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.submit_base_button).isEnabled());
    }

    @Test
    public void speedLimitAndMileageNeedTheDevicePasswordAndFollowTheUnit() throws Exception {
        // Alice measures in miles (her account's setting, which the Settings tab applies).
        synchronized (server) {
            // The account's unit is set while holding the server's monitor, before the app signs
            // in and reads it.
            server.state().getJSONArray("accounts").getJSONObject(0).getJSONObject("configs").put("measure_unit", "mile");
        }
        MainActivity main = startMain("alice", "alice123");
        main.findViewById(R.id.tab_setting).performClick();
        // Waiting for the Settings tab to show the mile unit ensures the account setting is
        // applied before details open.
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.mileORkm_string_id).equals(main.getString(R.string.mile)));
        VehicleDetailsActivity activity = details(main, VAN);
        TextView speed = activity.findViewById(R.id.vehicleDetails_speedLimit_id);
        TextView distance = activity.findViewById(R.id.vehicleDetails_Distance_id);
        assertEquals(activity.getString(R.string.mile1), text(activity.getWindow().getDecorView(), R.id.vehicleDetails_speedLimitUnit_id));
        // Speed and mileage are shown in miles.
        assertEquals("56", speed.getText().toString());
        assertEquals("7845.634", distance.getText().toString());

        speed.performClick();
        // The wrong device password is refused with a toast, and no second dialog opens.
        answer("0000");
        waitForToast(activity, R.string.error_password_mismatch);

        speed.performClick();
        // The right password opens a second dialog for the value.
        answer("1234");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        answer("50");
        waitForToast(activity, R.string.modify_success);
        // 50 miles per hour is 80.47 km/h, and the server's max_speed reads 80.
        assertEquals(80, server.device(VAN).getJSONObject("config").getInt("max_speed"));
        assertEquals("50", speed.getText().toString());

        distance.performClick();
        answer("1234");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        answer("1000");
        waitFor(() -> "1000".equals(distance.getText().toString()));
        // 1000 miles is 1000 × 1609.344 m = 1609344, the value stored on the server and in the
        // cache.
        assertEquals(1609344, server.device(VAN).getJSONObject("status").getLong("mileage"));
        assertEquals(1609344, DataCacheManager.instance().getByImei(VAN).getJSONObject("status").getLong("mileage"));
    }

    @Test
    public void apnGoesBySmsToTheSimAndIsStoredOnceSent() throws Exception {
        // Robolectric's device has no SMS service for SmsManager.divideMessage to ask; the sending
        // itself is ShadowSmsManager's.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        MainActivity main = startMain("alice", "alice123");
        VehicleDetailsActivity activity = details(main, VAN);
        SegmentView1 segments = activity.findViewById(R.id.apn_segmentView1_id);
        // The second APN segment is selected before the three fields are filled.
        segments.getChildAt(1).performClick();
        ((EditText) activity.findViewById(R.id.vehicleDetails_apnName_id)).setText("airtelgprs.com");
        ((EditText) activity.findViewById(R.id.vehicleDetails_apnCount_id)).setText("user");
        ((EditText) activity.findViewById(R.id.vehicleDetails_apnPassword_id)).setText("pass");
        activity.findViewById(R.id.submit_apn_button).performClick();
        // The confirm dialog has no field, so OK is pressed with nothing typed.
        answer(null);

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The message goes to the SIM number shown in the details screen.
        assertEquals("+919800000011", sms.getDestinationAddress());
        assertEquals("APN,0000,airtelgprs.com,user,pass#", sms.getText());
        Dialog hud = ShadowDialog.getLatestDialog();
        // The progress dialog stays open until the platform reports the sent part.
        assertTrue(hud.isShowing());
        // The platform reports the part sent.
        sms.getSentIntent().send(activity, Activity.RESULT_OK, null);
        waitForToast(activity, R.string.modify_success);
        assertFalse(hud.isShowing());
        // What is stored is the SMS text after its second comma: name, account and password ending
        // in #.
        assertEquals("airtelgprs.com,user,pass#", server.device(VAN).getJSONObject("config").getString("apn_string"));
        assertEquals("airtelgprs.com,user,pass#", DataCacheManager.instance().getByImei(VAN).getJSONObject("config").getString("apn_string"));
    }

    /** Fills the fuel dialog showing and presses its confirm button. */
    private static void fuelDialog(String voltage, String fuel) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_fuel_setting_dlg_voltage_value)).setText(voltage);
        ((EditText) dialog.findViewById(R.id.edit_fuel_setting_dlg_fuel_value)).setText(fuel);
        dialog.findViewById(R.id.btn_fuel_setting_dlg_confirm).performClick();
    }

    private int sensorOn() throws Exception {
        // Reads the server's ext_fuel_sensor: 1 with the sensor on, 0 with it off, as the checks
        // below use it.
        return server.device(VAN).getJSONObject("config").getInt("ext_fuel_sensor");
    }

    /**
     * Joins each row as voltage=fuel with spaces, e.g. "0.5=0 2.5=40 4.5=80".
     */
    private static String ticks(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.append(text(row(list, i), R.id.list_item_voltage)).append('=').append(text(row(list, i), R.id.list_item_fuel)).append(' ');
        return out.toString().trim();
    }

    @Test
    public void fuelSensorSwitchAndFuelTable() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        VehicleDetailsActivity details = details(main, VAN);
        details.findViewById(R.id.hareware_fuel_box).performClick();
        DeviceFuelSettingActivity activity = Robolectric.buildActivity(DeviceFuelSettingActivity.class, nextStarted(details)).setup().get();
        ListView list = activity.findViewById(R.id.list_fuel_setting);
        SwitchButton sensor = activity.findViewById(R.id.switch_outner_fuel);
        // The fuel table arrives from the server asynchronously; three ticks are expected.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("0.5=0 2.5=40 4.5=80", ticks(list));
        assertTrue(sensor.getSwitchStatus());

        // The sensor off, then on again with its voltage.
        sensor.performClick();
        // With the sensor off, the value label ends with the unit only once the server has
        // answered.
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.tv_fuel_setting_outner_value).endsWith(activity.getString(R.string.str_extra_fuel_unit)));
        assertEquals(0, sensorOn());
        sensor.performClick();
        // Turning the sensor on asks for a voltage first; 0.8 is stored as fuel_leak_voltage.
        answer("0.8");
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.tv_fuel_setting_outner_value).startsWith("0.8"));
        assertEquals(1, sensorOn());
        assertEquals(0.8, server.device(VAN).getJSONObject("config").getDouble("fuel_leak_voltage"), 1e-6);
        assertEquals("0.8" + activity.getString(R.string.str_extra_fuel_unit), text(activity.getWindow().getDecorView(), R.id.tv_fuel_setting_outner_value));

        // Add a tick; a voltage already in the table is refused.
        activity.findViewById(R.id.btn_device_fuel_setting_bar_add).performClick();
        // 2.5 is already a tick, so it is refused; the dialog stays open, which lets the next call
        // refill the same one.
        fuelDialog("2.5", "50");
        waitForToast(activity, R.string.str_voltage_is_exist);
        fuelDialog("6.5", "120");
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("0.5=0 2.5=40 4.5=80 6.5=120", ticks(list));

        // Edit a tick (another row's voltage is refused), then delete one.
        list.performItemClick(row(list, 1), 1, 1);
        // 4.5 belongs to another row and is refused, while keeping the row's own 2.5 with a new
        // fuel value is accepted.
        fuelDialog("4.5", "45");
        waitForToast(activity, R.string.str_voltage_is_exist);
        fuelDialog("2.5", "45");
        waitFor(() -> ticks(list).equals("0.5=0 2.5=45 4.5=80 6.5=120"));
        // The swipe row's delete button removes the first tick, 0.5.
        row(list, 0).findViewById(R.id.tv_swipe_delete).performClick();
        waitFor(() -> ticks(list).equals("2.5=45 4.5=80 6.5=120"));
    }

    /** Settings -> vehicle list -> its add button. */
    private NewVehicleActivity newVehicle(VehicleListActivity list) {
        // Opens the add screen and waits until the model list has given the spinner an adapter.
        list.findViewById(R.id.right_img_btn).performClick();
        NewVehicleActivity activity = Robolectric.buildActivity(NewVehicleActivity.class, nextStarted(list)).setup().get();
        Spinner model = activity.findViewById(R.id.model_spinner);
        waitFor(() -> model.getAdapter() != null);
        return activity;
    }

    /**
     * Fills name, IMEI and SIM number, then presses the add button; the reply is checked by the
     * caller.
     */
    private static void fill(NewVehicleActivity activity, String name, String imei, String sim) {
        ((EditText) activity.findViewById(R.id.vehicle_name)).setText(name);
        ((EditText) activity.findViewById(R.id.vehicle_imei)).setText(imei);
        ((EditText) activity.findViewById(R.id.vehicle_sim_number)).setText(sim);
        activity.findViewById(R.id.add_new_right_id).performClick();
    }

    @Test
    public void addedVehicleIsBoundAndJoinsTheListOnceItReports() throws Exception {
        MainActivity main = startMain("alice", "alice123");
        ActivityController<VehicleListActivity> listController = vehicleList(main);
        NewVehicleActivity activity = newVehicle(listController.get());
        // The list is stopped while the new-vehicle screen is in front, and restarted only after
        // the new device reports.
        listController.pause().stop();
        Spinner model = activity.findViewById(R.id.model_spinner);
        assertEquals(4, model.getAdapter().getCount());
        // Position 1 is the model the server then stores as TK-100.
        model.setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_time_zone)).setSelection(7, true);
        shadowOf(Looper.getMainLooper()).idle();
        fill(activity, "Bus 9", "860000000000078", "+919800000078");
        // Waits until the latest alert carries the success message, which means the server bound
        // the device.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.success_add_device).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Confirming the success alert finishes the add screen.
        answer(null);
        assertTrue(activity.isFinishing());
        JSONObject device = server.device("860000000000078");
        assertEquals("TK-100", device.getString("model"));
        assertEquals("Bus+9", device.getJSONObject("config").getString("name"));
        assertEquals("+919800000078", device.getJSONObject("config").getString("sim"));
        assertEquals("5.5", device.getJSONObject("config").getString("time_zone"));

        // Its first report reaches the app over the websocket; back on the list, it is there.
        waitFor(() -> server.signedInSockets("alice") == 1);
        server.report("860000000000078", 12.9756, 77.6066, 0, 0, 0);
        // The cache gains the fourth vehicle only when its first report arrives.
        waitFor(() -> DataCacheManager.instance().size() == 4);
        listController.start().resume();
        ListView listView = listController.get().findViewById(R.id.vehicle_list);
        assertEquals(4, listView.getAdapter().getCount());
        // The new vehicle is the last row, in the fourth place.
        assertEquals("Bus 9", text(row(listView, 3), R.id.vehicle_item_name));
    }

    @Test
    public void addingRefusesAMissingFieldAUsedAndAnInvalidImei() {
        MainActivity main = startMain("alice", "alice123");
        NewVehicleActivity activity = newVehicle(vehicleList(main).get());
        ((Spinner) activity.findViewById(R.id.model_spinner)).setSelection(1);
        // An empty IMEI shows the complete_information alert without contacting the server.
        fill(activity, "Bus 9", "", "+919800000078");
        assertEquals(activity.getString(R.string.complete_information), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(null);
        // Only the missing field gets the red background; the filled name keeps the normal one.
        assertEquals(R.drawable.my_red_shape, shadowOf(activity.findViewById(R.id.vehicle_imei).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.my_shape, shadowOf(activity.findViewById(R.id.vehicle_name).getBackground()).getCreatedFromResId());

        // The van's IMEI is already bound, and 12345 is malformed; both refusals come back as
        // toasts.
        fill(activity, "Bus 9", VAN, "+919800000078");
        waitForToast(activity, R.string.imei_be_used);
        fill(activity, "Bus 9", "12345", "+919800000078");
        waitForToast(activity, R.string.imei_not_valid);
    }

    @Test
    public void addingBeforeTheModelListCameAsksForAModel() {
        MainActivity main = startMain("alice", "alice123");
        VehicleListActivity list = vehicleList(main).get();
        synchronized (server) {   // holds back the model list
            list.findViewById(R.id.right_img_btn).performClick();
            // The activity is built directly rather than through newVehicle, whose wait for the
            // model list could not end while the server is held.
            NewVehicleActivity activity = Robolectric.buildActivity(NewVehicleActivity.class, nextStarted(list)).setup().get();
            fill(activity, "Bus 9", "860000000000078", "+919800000078");
            assertEquals(activity.getString(R.string.str_not_select_model_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    /** An NV21 preview frame showing the QR code of the text in the middle. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes.
        // For 640x480 this gives side 360, a 460800-byte frame, and the code at left 140, top 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 0xFF paints the frame white, and chroma 0x80 leaves it colourless.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Dark modules set the luma to 0, in the square the code occupies.
                if (code.get(x, y))
                    frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
    }

    @Test
    public void scannedImeiFillsTheForm() throws Exception {
        // The camera permission is granted up front so the scan screen opens the camera without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = startMain("alice", "alice123");
        NewVehicleActivity activity = newVehicle(vehicleList(main).get());
        activity.findViewById(R.id.button_scan_imei).performClick();
        // The scan screen is started for a result, so its intent is taken from the for-result
        // list.
        Intent scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ZXingScanActivity scan = Robolectric.buildActivity(ZXingScanActivity.class, scanIntent).setup().get();
        // The preview surface is created once the window shows it (Robolectric's holder only
        // keeps the callbacks).
        SurfaceView preview = scan.findViewById(R.id.scan_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        // The scan activity's private camera field is read by reflection to drive its preview.
        Camera camera = ReflectionHelpers.getField(scan, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is sized to the camera's preview size, so the decoder reads it as one full
        // preview image.
        shadowOf(camera).invokePreviewCallback(qrFrame("IMEI:860000000000078", size.width, size.height));
        // One decoded frame finishes the scan at once with an OK result.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // The IMEI field receives the digits that follow the IMEI: prefix in the code.
        assertEquals("860000000000078", text(activity.getWindow().getDecorView(), R.id.vehicle_imei));
    }
}
