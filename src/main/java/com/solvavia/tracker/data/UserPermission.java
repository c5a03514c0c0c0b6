/*
 * Holds the current user's permission bit mask, fetched from the server and cached both in memory
 * and in default shared preferences under "user_permission". getUserPermission asks OpenAPI for
 * the user config, and when that call does not return OK it logs in and retries the config request
 * once. The first entry of the "users" array supplies the mask. canEditProfile and canChangePwd
 * each test one bit of the in-memory mask, and the check methods wrap them with a no-permission
 * toast; until a fetch succeeds the mask stays 0.
 */
package com.solvavia.tracker.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.solvavia.tracker.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPermission {
    /**
     * Monitor for the second null check in getInstance, so concurrent first calls create one
     * shared instance.
     */
    private static final Object lock = new Object();
    private static UserPermission instance;

    /**
     * Bit mask; only bits 0b1000 and 0b1000000 are read here.
     */
    private int permission = 0;

    public UserPermission() {

    }

    public static UserPermission getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new UserPermission();
            }
        }
        return instance;
    }

    /**
     * Returns at once; the mask changes later inside the OpenAPI callback, so a canEditProfile
     * call made right after this still sees the previous value.
     */
    public void getUserPermission(final Activity context) {
        OpenAPI.instance().getUserConfig(new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode code, String text) {
                if (code == StatusCode.OK) {
                    try {
                        JSONObject map = new JSONObject(text);

                        // A body whose "code" is missing reads as -1 and is ignored, leaving both
                        // the in-memory mask and the stored value unchanged.
                        if(map.optInt("code", -1) == 0)
                        {
                            JSONArray temp = map.optJSONArray("users");
                            JSONObject data = temp.getJSONObject(0);

                            // A user entry without "permission" yields 0, which denies profile
                            // edits and allows password changes.
                            permission = data.optInt("permission");
                            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            ed.putInt("user_permission", permission);
                            ed.apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any non-OK status leads to a login with the activity, then the same parse
                    // and store; if the second config call also fails, nothing more is tried.
                    OpenAPI.instance().login(context, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode code, String text) {
                            if (code == StatusCode.OK) {
                                OpenAPI.instance().getUserConfig(new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode code, String text) {
                                        if (code == StatusCode.OK) {
                                            try {
                                                JSONObject map = new JSONObject(text);

                                                if(map.optInt("code", -1) == 0)
                                                {
                                                    JSONArray temp = map.optJSONArray("users");
                                                    JSONObject data = temp.getJSONObject(0);

                                                    permission = data.optInt("permission");

                                                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                                    ed.putInt("user_permission", permission);
                                                    ed.apply();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    public boolean canEditProfile() {
        // Example: permission 72 (0b1001000) has bit 8 set, so profile editing is allowed.
        return (permission & 0b1000) == 0b1000;
    }

    public boolean canChangePwd() {
        // Inverted test, where a set bit means denied: with 72, bit 64 is set, so this returns
        // false; with 8 it returns true.
        return (permission & 0b1000000) != 0b1000000;
    }

    /**
     * Shows the shared no-permission toast and returns false when canEditProfile fails; otherwise
     * returns true with no UI.
     */
    public Boolean checkEditProfilePermission(Context context)
    {
        if (!canEditProfile()) {
            Toast.makeText(context, context.getResources().getText(R.string.str_have_no_permission), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public Boolean checkEditPasswordPermission(Context context){
        if (!canChangePwd()) {
            Toast.makeText(context, context.getResources().getText(R.string.str_have_no_permission), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

}
