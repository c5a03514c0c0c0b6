/*
 * Lets a signed-in user change their password through three text fields and a submit icon in a
 * custom action bar. onSubmit runs the account, permission and network checks in order, marks
 * empty or mismatched fields with a red background, and only then calls doChangePassword.
 * doChangePassword sends the old and new passwords through OpenAPI.changeUserPwd while a progress
 * HUD is shown; a failed request triggers OpenAPI.login and one repeated attempt. When the
 * response's JSON code is 0, the saved credentials are updated and the fields are cleared. The
 * textChange watcher restores the normal background as the user types.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.UserDataHelper;
import com.solvavia.tracker.data.UserPermission;
import com.solvavia.tracker.util.Utils;
import com.solvavia.tracker.view.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private ImageView leftImageButton;
    private ImageView rightImageButton;
    private EditText mPasswordEdit;
    private EditText mNewPasswordEdit1;
    private EditText mNewPasswordEdit2;
    /**
     * At most one HUD exists at a time. showProgressHUD creates it lazily and sets this field back
     * to null when hiding it.
     */
    private ProgressHUD mProgressHUD;

    // clears the red error background of a field once it has text
    class textChange implements TextWatcher {

        /**
         * A single instance watches all three fields, so any change re-checks every field. It only
         * removes the red shape from non-empty fields and never sets it; that is left to onSubmit.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean hasPassword = mPasswordEdit.getText().length() > 0;
            boolean hasNewPassword = mNewPasswordEdit1.getText().length() > 0;
            boolean hasRepeatedPassword = mNewPasswordEdit2.getText().length() > 0;

            if (hasPassword)
                mPasswordEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_shape));
            if (hasNewPassword)
                mNewPasswordEdit1.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_shape));
            if (hasRepeatedPassword)
                mNewPasswordEdit2.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_shape));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        setTitle(R.string.change_password);
        mPasswordEdit = (EditText) findViewById(R.id.password);
        mNewPasswordEdit1 = (EditText) findViewById(R.id.password_new);
        mNewPasswordEdit2 = (EditText) findViewById(R.id.password_new_2);

        textChange textchange = new textChange();
        mPasswordEdit.addTextChangedListener(textchange);
        mNewPasswordEdit1.addTextChangedListener(textchange);
        mNewPasswordEdit2.addTextChangedListener(textchange);
        actionBar = getSupportActionBar();
        // The back and submit icons exist only inside this inflated bar layout, so they are looked
        // up after setCustomView.
        View layout = getLayoutInflater().inflate(R.layout.change_password_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout);
        leftImageButton = (ImageView) findViewById(R.id.change_password_bar_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);
        rightImageButton = (ImageView) findViewById(R.id.change_password_bar_right_id);
        rightImageButton.setOnClickListener(myOnClickListener);
    }

    public View.OnClickListener myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.change_password_bar_left_id) {
                finish();
            } else if (v.getId() == R.id.change_password_bar_right_id) {
                onSubmit();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the options menu stays empty; the actions live in the custom
        // action bar instead.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void onSubmit() {
        // When a guard fails, this method returns without showing anything itself. The order means
        // a demo account is rejected before permission or network are checked.
        if (Utils.checkIsDemoAccount(this)) {
            return;
        }
        if (!UserPermission.getInstance().checkEditPasswordPermission(this)) {
            return;
        }
        if (!Utils.checkNetworkStatus(this, true)) {
            return;
        }
        final String password = mPasswordEdit.getText().toString();
        final String newPassword = mNewPasswordEdit1.getText().toString();
        final String newPassword2 = mNewPasswordEdit2.getText().toString();
        // All three checks run, so every empty field is marked red at once rather than just the
        // first. For example, an empty old password and an empty confirmation both turn red, with
        // a single toast.
        if (password.length() == 0 || newPassword.length() == 0 || newPassword2.length() == 0) {
            if (password.length() == 0) {
                mPasswordEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_red_shape));
            }
            if (newPassword.length() == 0) {
                mNewPasswordEdit1.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_red_shape));
            }
            if (newPassword2.length() == 0) {
                mNewPasswordEdit2.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_red_shape));
            }
            Toast.makeText(this, R.string.complete_information, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the two new fields are compared with each other; the old password is not compared
        // locally.
        if (!newPassword.equals(newPassword2)) {
            mNewPasswordEdit1.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_red_shape));
            mNewPasswordEdit2.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_red_shape));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.two_passwords_not_match);
            builder.setTitle(R.string.error);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        // Reached only when all three fields are non-empty and the new passwords match.
        doChangePassword(password, newPassword);
    }

    private void showProgressHUD(boolean show) {
        if (show) {
            // A second show while a HUD is already visible does nothing, so repeated calls do not
            // stack dialogs.
            if (mProgressHUD == null) {
                mProgressHUD = ProgressHUD.show(this, "", true, false, null);
            }
        } else {
            if (mProgressHUD != null) {
                mProgressHUD.dismiss();
            }
            mProgressHUD = null;
        }
    }

    /**
     * Both parameters are final because the nested callbacks reuse them for the retry after login.
     */
    private void doChangePassword(final String password, final String newPassword) {
        showProgressHUD(true);
        OpenAPI.instance().changeUserPwd(password, newPassword, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String responseMsg) {
                // On the first attempt the HUD is hidden only in this OK branch. On failure it
                // stays visible through login and the retry, and is hidden by whichever step ends
                // the flow.
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    showProgressHUD(false);
                    try {
                        JSONObject info = new JSONObject(responseMsg);
                        // optInt yields -1 when the code field is missing, so any response without
                        // code 0 counts as a failure.
                        if (info.optInt("code", -1) == 0) {
                            Toast.makeText(ChangePasswordActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                            // The stored credentials are updated only when a user name was saved.
                            String username = PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this).getString("user_name", "");
                            if (username.length() > 0) {
                                UserDataHelper helper = new UserDataHelper(ChangePasswordActivity.this);
                                helper.addUserData(username, newPassword);
                            }
                            // Clearing the fields also fires textChange, which changes no
                            // background because every field is now empty.
                            mPasswordEdit.setText("");
                            mNewPasswordEdit1.setText("");
                            mNewPasswordEdit2.setText("");
                        } else {
                            Toast.makeText(ChangePasswordActivity.this, R.string.modify_failer, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // An unparsable body only logs the stack trace; the HUD is already hidden
                        // and no toast is shown.
                        e.printStackTrace();
                    }
                } else {
                    // request failed: log in again and retry once
                    OpenAPI.instance().login(ChangePasswordActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode statusCode, String responseMsg) {
                            // The change is retried only after a successful login and is not
                            // retried again if it fails, so at most two change requests are sent.
                            if (statusCode == StatusCode.OK) {
                                OpenAPI.instance().changeUserPwd(password, newPassword, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode statusCode, String responseMsg) {
                                        // The HUD is hidden here before the status is checked, so
                                        // every outcome of the retry removes it.
                                        showProgressHUD(false);
                                        if (statusCode == StatusCode.OK) {
                                            try {
                                                JSONObject info = new JSONObject(responseMsg);
                                                if (info.optInt("code", -1) == 0) {
                                                    Toast.makeText(ChangePasswordActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                    String username = PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this).getString("user_name", "");
                                                    if (username.length() > 0)
                                                        new UserDataHelper(ChangePasswordActivity.this).addUserData(username, newPassword);
                                                    mPasswordEdit.setText("");
                                                    mNewPasswordEdit1.setText("");
                                                    mNewPasswordEdit2.setText("");
                                                } else {
                                                    Toast.makeText(ChangePasswordActivity.this, R.string.modify_failer, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(ChangePasswordActivity.this, R.string.modify_failer, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // If login fails there is no retry: the HUD is hidden and the
                                // change is reported as failed.
                                showProgressHUD(false);
                                Toast.makeText(ChangePasswordActivity.this, R.string.modify_failer, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
