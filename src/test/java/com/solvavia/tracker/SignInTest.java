/*
 * Drives the sign-in, forgotten-password, registration and logout screens against the base class's
 * test server. Each outcome is checked through screen text, toasts, dialogs, the activity result,
 * the shared access token and DataCacheManager. Most tests build a screen, type into it with
 * signIn or fillRegistration, and then poll with waitFor, because the replies arrive
 * asynchronously. Robolectric does not start child activities by itself, so they are built from
 * the intents MainActivity or SignInActivity asked for, and their results are fed back with
 * receiveResult. The order is always: find the request, finish the child, then deliver its result.
 */
package com.solvavia.tracker;

import static com.solvavia.tracker.HomeTabTest.VAN;
import static com.solvavia.tracker.NotificationsTest.badgeOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;
import android.widget.TextView;


import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.UserDataHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTestBase {

    /**
     * Builds a sign-in screen from the given intent (a caller's request, or an empty one), types
     * the name and password, and presses the button. It returns at once, so callers wait for the
     * outcome themselves.
     */
    private SignInActivity signIn(Intent intent, String name, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.sign_in_user_name)).setText(name);
        EditText passwordEdit = activity.findViewById(R.id.sign_in_password);
        // Robolectric's activity reports the focused view only when told.
        shadowOf(activity).setCurrentFocus(passwordEdit);
        passwordEdit.setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    /**
     * Signs in with an empty intent, polls until the error label is non-empty, and returns its
     * text. It is used for refusals that need the server's reply, unlike the empty-field check,
     * which shows at once.
     */
    private String errorAfter(String name, String password) {
        SignInActivity activity = signIn(new Intent(), name, password);
        TextView error = activity.findViewById(R.id.sign_in_error_info);
        waitFor(() -> error.getText().length() > 0);
        return error.getText().toString();
    }

    @Test
    public void signInStartsTheSessionWithTheAccountsVehicles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request;
        // MainActivity starts several intents: those with no component are skipped, and the first
        // explicit one is taken as the sign-in request.
        do {
            request = shadowOf(main).getNextStartedActivity();
        } while (request.getComponent() == null);
        // Passing MainActivity's own request lets the sign-in result be delivered back to that
        // same request later.
        SignInActivity activity = signIn(request, "alice", "alice123");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Delivers the sign-in result to MainActivity as if the child activity had returned it.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        ListView list = main.findViewById(R.id.list);
        // Alice's account holds three vehicles, and exactly one of her websocket connections must
        // be signed in on the server.
        waitFor(() -> list.getAdapter().getCount() == 3 && server.signedInSockets("alice") == 1);
        // The credentials are kept: the next start signs in silently.
        OpenAPI.instance().setAccess_token(null);
        // With both the token and the cache cleared, only the kept credentials can fill the cache
        // with Alice's three vehicles again.
        DataCacheManager.instance().clear(null, false);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> DataCacheManager.instance().size() == 3);
        Intent started;
        // Every intent the second start sent lacks a component, so the sign-in screen was never
        // opened.
        while ((started = shadowOf(second).getNextStartedActivity()) != null)
            assertNull(started.getComponent());
    }

    @Test
    public void signInErrorsShowTheirMessages() {
        // An empty password is caught on the screen itself, so the message is read straight away
        // without waiting.
        SignInActivity empty = signIn(new Intent(), "alice", "");
        assertEquals(empty.getString(R.string.sign_usename_password), ((TextView) empty.findViewById(R.id.sign_in_error_info)).getText().toString());
        // The same with no field focused.
        SignInActivity unfocused = Robolectric.buildActivity(SignInActivity.class).setup().get();
        unfocused.findViewById(R.id.sign_in_button).performClick();
        assertEquals(unfocused.getString(R.string.sign_usename_password), text(unfocused, R.id.sign_in_error_info));
        // An unknown name and a wrong password both need the server's reply, hence the polling in
        // errorAfter.
        assertEquals(context.getString(R.string.user_absent), errorAfter("nobody", "x"));
        assertEquals(context.getString(R.string.user_password_mismatch), errorAfter("alice", "wrong"));
        // The expired account is refused even with its right password.
        assertEquals(context.getString(R.string.user_expire_date_invalid), errorAfter("eve", "eve123"));
        // No refused attempt may leave an access token behind.
        assertNull(OpenAPI.instance().getAccess_token());
    }

    @Test
    public void forgotPasswordSendsTheName() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Each pair is a user name and the name of the string resource the toast must show;
        // getIdentifier turns that name into its id at run time.
        for (String[] c : new String[][]{{"alice", "reset_password"}, {"nobody", "username_mailbox_not_exist"}}) {
            activity.findViewById(R.id.text_view_forgot_password).performClick();
            // The dialog the link just opened is the latest one, and its positive button sends the
            // typed name.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text11)).setText(c[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast(activity, context.getResources().getIdentifier(c[1], "string", context.getPackageName()));
        }
    }

    /**
     * Opens registration through the sign-in screen's link and touches outside the fields. It then
     * optionally waits for the four server models and picks position 1, fills the six fields (both
     * passwords "pw1"), and presses submit. It returns without waiting for the reply, so each
     * caller checks its own outcome.
     */
    private RegistrationActivity fillRegistration(String name, String email, String imei, boolean pickModel) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.text_view_registry).performClick();
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // A touch beside the fields, with none focused yet.
        registration.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Spinner models = registration.findViewById(R.id.model_spinner);
        if (pickModel) {
            // The model list loads before any sign-in.
            waitFor(() -> models.getAdapter() != null && models.getAdapter().getCount() == 4);
            models.setSelection(1);
        }
        // Each pair is an id resource name and the text to type; the ids are resolved by name in
        // the loop below.
        String[][] fields = {{"user_name", name}, {"user_email", email}, {"user_password", "pw1"},
                {"user_password2", "pw1"}, {"vehicle_name", "New Van"}, {"vehicle_imei", imei}};
        for (String[] field : fields)
            ((EditText) registration.findViewById(context.getResources().getIdentifier(field[0], "id", context.getPackageName()))).setText(field[1]);
        registration.findViewById(R.id.registration_right_id).performClick();
        return registration;
    }

    @Test
    public void registrationCreatesAnAccountThatSignsIn() {
        // Dave is a new name and email, so registration is expected to succeed.
        RegistrationActivity registration = fillRegistration("dave", "dave@example.com", "860000000000999", true);
        // The progress HUD shows first.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.success_registered), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The new account signs in with the password typed twice in the form, which shows the
        // server kept it.
        SignInActivity activity = signIn(new Intent(), "dave", "pw1");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void registrationBeforeTheModelListCameAsksForAModel() {
        // While this thread holds the server's monitor the model list cannot arrive, so the form
        // is submitted with the spinner still empty and no model picked.
        synchronized (server) {   // holds back the model list
            fillRegistration("dave", "dave@example.com", "860000000000999", false);
            assertEquals(context.getString(R.string.str_not_select_model_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void registrationRefusalsShowTheirMessages() {
        // Each row changes one field from an acceptable form: Alice's name, Alice's email, the
        // IMEI of an already bound device, then a malformed IMEI. The last column names the
        // expected toast string.
        String[][] cases = {{"alice", "x@example.com", "860000000000998", "username_registered"},
                {"frank", "alice@example.com", "860000000000998", "email_registered"},
                {"frank", "frank@example.com", "860000000000011", "imei_be_used"},
                {"frank", "frank@example.com", "12345", "imei_not_valid"}};
        for (String[] c : cases) {
            RegistrationActivity registration = fillRegistration(c[0], c[1], c[2], true);
            waitForToast(registration, context.getResources().getIdentifier(c[3], "string", context.getPackageName()));
        }
    }

    @Test
    public void logoutClearsTheSessionAndAnotherAccountSeesOnlyItsVehicles() throws Exception {
        // Alice's van raised an SOS while the app was closed: the Settings tab's badge counts it.
        server.report(VAN, 13.0285, 77.5197, 95, 1, 0x10);
        // User id 101 is stored before start; the notification table below is queried under that
        // same id and must hold the one report.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("user_id", 101).apply();
        MainActivity main = startMain("alice", "alice123");
        waitFor(() -> new NotificationDataHelper(context).query(101).size() == 1);
        ViewPager pager = main.findViewById(R.id.main_pager);
        // Showing the fourth page does not clear the Settings tab's badge, which still reads 1
        // afterwards.
        pager.setCurrentItem(3);
        View settingTab = main.findViewById(R.id.tab_setting);
        assertEquals("1", badgeOf(settingTab));
        // Logout is pressed only after the socket is signed in, so the later drop to zero comes
        // from the logout.
        waitFor(() -> server.signedInSockets("alice") == 1);
        // The logout button asks for confirmation, and the latest dialog's positive button gives
        // it.
        main.findViewById(R.id.btn_setting_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout must close Alice's socket, empty the vehicle cache, drop the token and delete the
        // stored user.
        waitFor(() -> server.signedInSockets("alice") == 0);
        assertEquals(0, DataCacheManager.instance().size());
        assertNull(OpenAPI.instance().getAccess_token());
        assertNull(new UserDataHelper(context).getUserData());
        Intent request;
        // Skips every started intent until the explicit one for SignInActivity, which logout
        // requested.
        do {
            request = shadowOf(main).getNextStartedActivity();
        } while (request.getComponent() == null || !request.getComponent().getClassName().equals(SignInActivity.class.getName()));

        // Bob signs in through the very request logout made, so MainActivity receives his result.
        SignInActivity activity = signIn(request, "bob", "bob123");
        waitFor(activity::isFinishing);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        // Bob has no unread notifications.
        assertNull(badgeOf(settingTab));
        ListView list = main.findViewById(R.id.list);
        // Bob owns a single vehicle, and only its IMEI may be in the cache.
        waitFor(() -> list.getAdapter().getCount() == 1 && server.signedInSockets("bob") == 1);
        assertEquals("860000000000045", DataCacheManager.instance().get(0).optString("imei"));
    }
}
