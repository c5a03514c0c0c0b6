/*
 * Login screen that returns an access token to whoever launched it. The user-name field is
 * prefilled from saved preferences. The sign-in button checks that both fields are filled, shows a
 * progress HUD and calls OpenAPI.login. On success it stores the credentials through
 * UserDataHelper, puts the response on the launch intent as "access_token", sets RESULT_OK and
 * finishes; on failure it maps the error string to a message. The forgot-password link opens a
 * dialog whose input goes to OpenAPI.forgetPwd, and both requests share the one mProgressHUD
 * field.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.data.UserDataHelper;
import com.solvavia.tracker.view.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {

    private AutoCompleteTextView mUserTextView;
    private EditText mPasswordEdit;
    private Button mSigninButton;
    private TextView mErrorTextView;
    private TextView mRegistryTextView;
    private TextView mForgetingTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_in);

        mUserTextView = findViewById(R.id.sign_in_user_name);
        mPasswordEdit = findViewById(R.id.sign_in_password);
        mSigninButton = findViewById(R.id.sign_in_button);
        mErrorTextView = findViewById(R.id.sign_in_error_info);
        mRegistryTextView = findViewById(R.id.text_view_registry);
        mForgetingTextView = findViewById(R.id.text_view_forgot_password);

        loadAutoCompleteUserNames();

        mSigninButton.setOnClickListener(mOnClickListener);
        mRegistryTextView.setOnClickListener(mOnClickListener);
        mForgetingTextView.setOnClickListener(mOnClickListener);
    }

    private void loadAutoCompleteUserNames() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "user_name" key yields the default empty string, so on a first run the field
        // is left blank.
        String userNames = sharedPreferences.getString("user_name", "");
        mUserTextView.setText(userNames);
    }

    /**
     * One listener serves all three views and tells them apart by reference; a click from any
     * other view does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mSigninButton) {
                doSignIn();
            } else if (v == mRegistryTextView) {
                Intent registryIntent = new Intent(SignInActivity.this, RegistrationActivity.class);
                startActivity(registryIntent);

            } else if (v == mForgetingTextView) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignInActivity.this);
                alertDialogBuilder.setTitle(R.string.forget_password);
                alertDialogBuilder.setMessage(R.string.sign_usename_mailbox);
                View layout = View.inflate(SignInActivity.this, R.layout.view_text_edit11, null);
                final EditText edit = layout.findViewById(R.id.edit_text11);
                alertDialogBuilder.setView(layout);
                alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = edit.getText().toString();
                        // Blank input sends no request and gives no message.
                        if (value.length() > 0) {
                            doForgetPassword(value);
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        }
    };

    private ProgressHUD mProgressHUD;

    /**
     * Showing first dismisses any HUD still showing, so the field never holds two live HUDs at
     * once. Hiding clears the field only when the HUD is showing.
     */
    private void showProgressHUD(boolean isShow) {
        if (isShow) {
            showProgressHUD(false);
            mProgressHUD = ProgressHUD.show(SignInActivity.this, "", true, true);
        } else {
            if (mProgressHUD != null && mProgressHUD.isShowing()) {
                mProgressHUD.dismiss();
                mProgressHUD = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void doSignIn() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, so it also closes when a field is empty.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        final String username = mUserTextView.getText().toString();
        final String password = mPasswordEdit.getText().toString();
        // TextUtils.isEmpty is true for an empty string, so an empty user name or password stops
        // the request here.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            // 信息填写不全
            mErrorTextView.setText(R.string.sign_usename_password);
            return;
        }
        showProgressHUD(true);
        // The callback fills in the result and calls finish, so it decides what the launching
        // screen receives.
        OpenAPI.instance().login(this, username, password, new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode statusCode, String json) {
                if (statusCode == StatusCode.OK) {
                    // The intent that started this screen is reused as the result, so the caller
                    // gets back its own extras plus the token.
                    Intent intent = getIntent();
                    intent.putExtra("access_token", json);
                    // 保存用户名，方便下次自动填写
                    UserDataHelper helper = new UserDataHelper(SignInActivity.this);
                    helper.addUserData(username, password);
                    // 返回，通知登录完成
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // 登录失败，显示原因
                    if (json.equals("invalid_user")) {
                        mErrorTextView.setText(R.string.user_absent);
                    } else if (json.equals("invalid_password")) {
                        mErrorTextView.setText(R.string.user_password_mismatch);
                    } else if (json.equals("invalid_user_expire_date")) {
                        mErrorTextView.setText(R.string.user_expire_date_invalid);
                    } else {
                        mErrorTextView.setText(R.string.unknown_error);
                    }
                }
                // Dismissal runs in both branches, after finish has already been requested on
                // success.
                showProgressHUD(false);
            }
        });
    }

    private void doForgetPassword(String username) {
        showProgressHUD(true);
        OpenAPI.instance().forgetPwd(username, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String json) {
                // The HUD is dismissed before parsing, so it also goes away when the body is not
                // valid JSON.
                showProgressHUD(false);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                    // optInt returns 0 when "code" is absent, so a body of {} shows the
                    // reset_password toast.
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        Toast.makeText(SignInActivity.this, R.string.reset_password, Toast.LENGTH_SHORT).show();
                    } else if (code == -1) {
                        Toast.makeText(SignInActivity.this, R.string.username_mailbox_not_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SignInActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse failure only prints the stack trace; the user sees no toast.
                    e.printStackTrace();
                }

            }
        });
    }

    //监听回退键
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first key-up of a press is handled here; repeated events fall through to
            // the superclass.
            if (event.getRepeatCount() == 0) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Starting the home screen sends the app to the background instead of finishing
                // this activity, so the login stays in the task.
                startActivity(home);
                return false;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
