/*
 * Wraps a tracking service's HTTP JSON API in one process-wide object that signs in, keeps the
 * access token and sends device, report and configuration requests. Requests take one of two
 * paths. action() POSTs a wrapped JSON command to an "/action" endpoint with no token check.
 * get(), post(), put() and delete() first need a non-empty access_token and then add it as the
 * "access-token" query parameter. Each request runs as an AsyncTask on one shared thread pool, and
 * its reply is parsed and passed to the Callback on the main thread. A token must be set by login
 * or setAccess_token before a token-checked method is called, or the callback gets LOGIN at once.
 */
package com.solvavia.tracker.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.solvavia.tracker.R;
import com.solvavia.tracker.SignInActivity;
import com.solvavia.tracker.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the token, the thread pool and the flag that keeps the sign-in prompt from
 * opening more than once, so all callers go through instance().
 */
public class OpenAPI {
    /**
     * Every request is started with executeOnExecutor on this pool, so up to fifteen requests run
     * at the same time rather than one after another.
     */
    private ExecutorService openapiThreadPool = Executors.newFixedThreadPool(15);
    /**
     * Read when a URL is built, either inside the worker thread by commonPost and getWithoutLogin
     * or at call time by the device-control methods. Set by both login overloads on reply code 0,
     * and cleared through setAccess_token on code -2 of the stored-credentials login.
     */
    private String access_token;
    /**
     * Once true, the stored-credentials login no longer opens the sign-in screen or the error
     * dialog. Only a successful call of the explicit-credentials login sets it back to false.
     */
    private boolean isShowGoToSignIn = false;
    /**
     * The holder class is initialized on the first instance() call, and the JVM runs class
     * initialization once, so exactly one OpenAPI is created.
     */
    private static class SingletonHolder {
        static OpenAPI openAPI = new OpenAPI();
    }

    public static OpenAPI instance() {
        return OpenAPI.SingletonHolder.openAPI;
    }
    /**
     * The stored-credentials login uses this setter to drop the token on a rejected password.
     * After that, every token-checked request answers LOGIN until a token is set again.
     */
    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }
    public String getAccess_token() {
        return access_token;
    }

    /**
     * Signs in with the given account. The request body is {"getAccessTokenWithPlatform":{account,
     * client_id, client-type, platform, password-md5}}, sent through action(). The reply's "code"
     * is mapped as follows: 0 gives OK with the token, -1 gives invalid_user, -2 gives
     * invalid_password, -3 gives invalid_user_expire_date, and anything else gives ERROR with
     * empty text.
     */
    public void login(final Context context, final String username, final String password, final Callback callback) {
        // Fetched now so the reply handler, which runs later on the main thread, can save the
        // token and user details.
        final SharedPreferences mPerfs = PreferenceManager.getDefaultSharedPreferences(context);
        // No token goes in this URL, because this request is the one that obtains it.
        String urlStr = String.format("https://%s/v2/auth/action", "openapi.tracker.example");

        final JSONObject jsObject = new JSONObject();
        JSONObject jsonObjectPwd = new JSONObject();
        try {
            jsonObjectPwd.put("account", username);
            jsonObjectPwd.put("client_id", "YOUR_CLIENT_ID");
            jsonObjectPwd.put("client-type", "android");
            jsonObjectPwd.put("platform",  Constants.STATE);
            // Only the value returned by Utils.MD5 is sent, never the password as typed.
            jsonObjectPwd.put("password-md5", Utils.MD5(password));

            jsObject.put("getAccessTokenWithPlatform", jsonObjectPwd);
            // action() reports a network or parse failure as ERROR with empty text, and the else
            // branch below passes that on unchanged.
            action(urlStr, jsObject, new Callback() {
                @Override
                public void callback(StatusCode code, String response) {
                    if (code == StatusCode.OK) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // optInt gives 0 when "code" is missing, so such a reply takes the
                            // success branch. getString then throws if "access-token" is absent,
                            // and the catch reports ERROR.
                            int status = jsonObject.optInt("code");
                            if (status == 0) {
                                access_token = jsonObject.getString("access-token");
                                // Resets the flag so that a later failure in the
                                // stored-credentials login can show the sign-in prompt again.
                                isShowGoToSignIn = false;
                                // save user info
                                mPerfs.edit().putString("openapi-access-token", access_token)
                                        .putInt("user_id", jsonObject.getInt("user_id"))
                                        .putString("user_name",username)
                                        .apply();
                                // The field was set above, so token-checked requests started from
                                // inside this callback already pass their token check.
                                callback.callback(StatusCode.OK, access_token);
                            } else if (status == -1) {
                                callback.callback(StatusCode.ERROR, "invalid_user");
                            } else if (status == -2) {
                                callback.callback(StatusCode.ERROR, "invalid_password");
                            }else if (status == -3) {
                                // 帐号有效期限过期
                                callback.callback(StatusCode.ERROR, "invalid_user_expire_date");
                            } else {
                                // Every other code, positive or negative, ends here with empty
                                // text.
                                callback.callback(StatusCode.ERROR, "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The caller gets the raw reply text so it can inspect what failed to
                            // parse.
                            callback.callback(StatusCode.ERROR, response);
                        }
                    } else {
                        callback.callback(StatusCode.ERROR, response);
                    }
                }
            });
        } catch (JSONException e) {
            // When the body cannot be built, action() is never called and the callback is never
            // invoked.
            e.printStackTrace();
        }
    }

    /**
     * Signs in with the account and password that UserDataHelper holds, and sends the user to
     * SignInActivity when they are missing or rejected. An Activity is needed here for
     * startActivityForResult and for the dialog. The request and the code mapping match the other
     * overload, except for the handling of code -2 and the missing-credentials branch.
     */
    public void login(final Activity context, final Callback callback) {
        String[] userInfo = new UserDataHelper(context).getUserData();
        final SharedPreferences mPerfs = PreferenceManager.getDefaultSharedPreferences(context);
        // Needs at least two entries, a non-empty username at index 0 and a non-empty password at
        // index 1. Anything else, null included, goes to the sign-in branch at the bottom.
        if (userInfo != null&& userInfo.length > 1 && !TextUtils.isEmpty(userInfo[0]) && !TextUtils.isEmpty(userInfo[1])) {
            final String username = userInfo[0];
            final String password = userInfo[1];
            String urlStr = String.format("https://%s/v2/auth/action", "openapi.tracker.example");

            final JSONObject jsObject = new JSONObject();
            JSONObject jsonObjectPwd = new JSONObject();
            try {
                jsonObjectPwd.put("account", username);
                jsonObjectPwd.put("client_id", "YOUR_CLIENT_ID");
                jsonObjectPwd.put("client-type", "android");
                jsonObjectPwd.put("platform",  Constants.STATE);
                jsonObjectPwd.put("password-md5", Utils.MD5(password));

                jsObject.put("getAccessTokenWithPlatform", jsonObjectPwd);
                action(urlStr, jsObject, new Callback() {
                    @Override
                    public void callback(StatusCode code, String response) {
                        if (code == StatusCode.OK) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int status = jsonObject.optInt("code");
                                // Unlike the other overload, success here leaves isShowGoToSignIn
                                // unchanged.
                                if (status == 0) {
                                    access_token = jsonObject.getString("access-token");
                                    // save user info
                                    mPerfs.edit().putString("openapi-access-token", access_token)
                                            .putInt("user_id", jsonObject.getInt("user_id"))
                                            .putString("user_name",username)
                                            .apply();
                                    callback.callback(StatusCode.OK, access_token);
                                } else if (status == -1) {
                                    callback.callback(StatusCode.ERROR, "invalid_user");
                                } else if (status == -2) {
                                    // On the first -2 only, this clears the UserDataHelper data,
                                    // both saved token keys and user_id, drops the token in memory
                                    // and shows a dialog whose OK button opens sign-in. Every -2
                                    // still reports invalid_password below.
                                    if(!isShowGoToSignIn) {
                                        new UserDataHelper(context).clearData();
                                        mPerfs.edit().remove("access_token").apply();
                                        mPerfs.edit().remove("openapi-access-token").apply();
                                        // This is the same object reached through instance(), so
                                        // it clears the access_token field that the requests read.
                                        OpenAPI.instance().setAccess_token(null);
                                        mPerfs.edit().remove("user_id").apply();

                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setMessage(R.string.expires_user_login);
                                        builder.setTitle(R.string.error);
                                        // Set before the dialog appears, so later -2 replies skip
                                        // both the cleanup and a second dialog.
                                        isShowGoToSignIn = true;
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(context, SignInActivity.class);
                                                // The result comes back to this Activity's
                                                // onActivityResult with request code
                                                // Constants.LogoutCode.
                                                context.startActivityForResult(intent, Constants.LogoutCode);
                                            }
                                        });
                                        // Allowed here because this code runs inside
                                        // onPostExecute, on the main thread.
                                        builder.create().show();
                                    }
                                    callback.callback(StatusCode.ERROR, "invalid_password");
                                }else if (status == -3) {
                                    // 帐号有效期限过期
                                    callback.callback(StatusCode.ERROR, "invalid_user_expire_date");
                                } else {
                                    callback.callback(StatusCode.ERROR, "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.callback(StatusCode.ERROR, response);
                            }
                        } else {
                            callback.callback(StatusCode.ERROR, response);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("openApiToken", "userInfo null");
            // relogin
            if(!isShowGoToSignIn){
                isShowGoToSignIn = true;
                Intent intent = new Intent(context, SignInActivity.class);
                context.startActivityForResult(intent, Constants.LogoutCode);
            }
            // This callback runs before login returns, while the network paths call back later
            // from onPostExecute.
            callback.callback(Callback.StatusCode.LOGIN, "userInfo null");
        }
    }

    /**
     * POSTs the body exactly as given, with no token check, so a caller that needs the token puts
     * it in urlStr itself. The callback gets OK with the reply's JSON text, or ERROR with empty
     * text when the URL, the I/O or the parsing fails.
     */
    private void action(final String urlStr, JSONObject jsonObject, final Callback callback) {
        new AsyncTask<String, Void, JSONObject>() {
            protected JSONObject doInBackground(String... strings) {
                try {
                    // getHttpURLConnection has already turned output on, which getOutputStream
                    // needs.
                    HttpURLConnection connection = getHttpURLConnection(urlStr, "POST");
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                    writer.write(jsonObject.toString());
                    writer.close();

                    // HttpURLConnection.getInputStream throws IOException on 4xx and 5xx statuses,
                    // so an HTTP error status ends as ERROR and its body is not read.
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer responseData = new StringBuffer();
                    String line;
                    // readLine drops line breaks. A reply split over several lines is joined into
                    // one string, which JSON still parses because line breaks between tokens are
                    // only whitespace.
                    while ((line = in.readLine()) != null) {
                        responseData.append(line);
                    }
                    in.close();
                    connection.disconnect();
                    String data = responseData.toString();
                    // The reply must be a JSON object. An array or an empty body throws
                    // JSONException here, and the method returns null.
                    return new JSONObject(data);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // onPostExecute runs on the main thread, so callbacks may touch views directly.
                if(jsonObject==null){
                    callback.callback(Callback.StatusCode.ERROR,"");
                }else{
                    // toString writes the object out again, so the callback gets compact JSON
                    // rather than the server's exact text.
                    callback.callback(Callback.StatusCode.OK,jsonObject.toString());
                }
            }
        }.executeOnExecutor(openapiThreadPool);
    }
    /**
     * delete, put and post only fix the HTTP method. commonPost does the token check and all of
     * the sending.
     */
    private void delete(final Callback callback,final String urlStr,final HashMap<String, String> httpParams) {
        commonPost(callback,urlStr,httpParams,"DELETE");
    }
    private void put(final Callback callback,final String urlStr,final HashMap<String, String> httpParams) {
        commonPost(callback,urlStr,httpParams,"PUT");
    }
    private void post(final Callback callback,final String urlStr,final HashMap<String, String> httpParams) {
        commonPost(callback,urlStr,httpParams,"POST");
    }
    /**
     * When no token is set, the callback gets LOGIN at once and nothing is sent. Otherwise the map
     * becomes a flat JSON object of string values, sent as the body for every method but DELETE,
     * and the token goes in the query. Example: {"sname":"A"} is PUT to url?access-token=T.
     */
    private void commonPost(final Callback callback,final String urlStr,final HashMap<String, String> httpParams,final String method) {
        if (access_token == null || access_token.length() <= 0) {
            Log.e("openApiToken", "access_token null");
            callback.callback(Callback.StatusCode.LOGIN,"access_token null");
        } else {
            new AsyncTask<String, Void, JSONObject>() {
                protected JSONObject doInBackground(String... strings) {
                    StringBuffer parmas = new StringBuffer();
                    JSONObject jsonObject =new JSONObject();
                    // A null map sends the body "{}". Every value is sent as a JSON string, so
                    // numbers come across in quotes.
                    if(httpParams!=null){
                        for (String key : httpParams.keySet()) {
                            try {
                                // A key that the JSON object rejects is logged and skipped, and
                                // the remaining keys are still sent.
                                jsonObject.put(key,httpParams.get(key));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        // The token is added with "?", so urlStr must not already contain a query
                        // string.
                        HttpURLConnection connection = getHttpURLConnection(urlStr + "?access-token=" + access_token, method);
                        // DELETE writes no body. Output is turned off again before getInputStream
                        // opens the connection.
                        if(!method.equals("DELETE")) {
                            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                            writer.write(jsonObject.toString());
                            writer.close();
                        }else{
                            connection.setDoOutput(false);
                        }
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuffer responseData = new StringBuffer();
                        String line;
                        while ((line = in.readLine()) != null) {
                            responseData.append(line);
                        }
                        in.close();
                        connection.disconnect();
                        String data = responseData.toString();
                        return new JSONObject(data);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;

                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    if(jsonObject==null){
                        callback.callback(Callback.StatusCode.ERROR,"");
                    }else{
                        callback.callback(Callback.StatusCode.OK,jsonObject.toString());
                    }
                }
            }.executeOnExecutor(openapiThreadPool);
        }
    }

    /**
     * Runs the same token check as commonPost. With a token set, it sends the request through
     * getWithoutLogin.
     */
    private void get(final Callback callback, final String urlStr, final HashMap<String, String> httpParams) {
        if (access_token == null || access_token.length() <= 0) {
            Log.e("openApiToken", "access_token null");
            callback.callback(Callback.StatusCode.LOGIN,"access_token null");
        } else {
            getWithoutLogin(callback, urlStr, httpParams);
        }
    }

    /**
     * The GET itself, whatever the token: the product list is also read before any sign-in.
     */
    private void getWithoutLogin(final Callback callback, final String urlStr, final HashMap<String, String> httpParams) {
            new AsyncTask<String, Void, JSONObject>() {
                protected JSONObject doInBackground(String... strings) {
                    String parmasStr;
                    if(httpParams!=null){
                        StringBuffer parmas = new StringBuffer();
                        for (String key : httpParams.keySet()) {
                            parmas.append(key+"="+httpParams.get(key));
                            parmas.append("&");
                        }
                        // Removes the "&" added after the last pair, so "a=1&b=2&" becomes
                        // "a=1&b=2".
                        parmasStr = parmas.substring(0, parmas.length() - 1);
                    } else {
                        parmasStr = "";
                    }
                    try {
                        // The access-token pair always comes first, whatever access_token holds.
                        HttpURLConnection connection = getHttpURLConnection(urlStr + "?access-token=" + access_token+"&"+parmasStr, "GET");
                        // GET sends no body, so output is turned off before getInputStream opens
                        // the connection.
                        connection.setDoOutput(false);
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        StringBuffer responseData = new StringBuffer();
                        String line;
                        while ((line = in.readLine()) != null) {
                            responseData.append(line);
                        }
                        in.close();
                        connection.disconnect();
                        String data = responseData.toString();
                        return new JSONObject(data);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;

                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    if(jsonObject==null){
                        callback.callback(Callback.StatusCode.ERROR,"");
                    }else{
                        callback.callback(Callback.StatusCode.OK,jsonObject.toString());
                    }
                }
            }.executeOnExecutor(openapiThreadPool);
    }

    /**
     * The value is the reply's JSON text with OK. With ERROR it is a reason string, the raw reply
     * or empty text. With LOGIN it is a fixed message saying why nothing was sent.
     */
    public interface Callback {
        void callback(StatusCode code, String value);
        public enum StatusCode {
            OK,
            LOGIN,
            TIMEOUT,
            ERROR,
        }
    }

    /**
     * openConnection does not connect yet. The connection opens when a caller first asks for a
     * stream, which is why callers can still switch doOutput off. The connect and read timeouts
     * are both 60 seconds. A timeout arrives as an IOException, so callers report it as ERROR.
     */
    private HttpURLConnection getHttpURLConnection(String urlStr, String method) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        //连接方式
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // 请求格式
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        //连接时限
        connection.setConnectTimeout(60000);
        //访问时限
        connection.setReadTimeout(60000);
        // Output is on by default so that POST and PUT can write a body. The GET and DELETE paths
        // turn it off.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        return connection;
    }

    // 切换设备中继电器状态
    //{"relay":{"imei":"xxxxxxxxxxxxxxx","password":"xxxx","relay":"0"}}
    public void switchRelay(String imei, String password, boolean isOn, Callback callback) {
        // The token is read at call time and put in the URL. action() does not check it, so this
        // request is sent even when no token is set.
        final String urlStr = String.format("https://%s/v2/device-control/action?access-token=%s", "openapi.tracker.example",
                access_token);
        final JSONObject jsObject = new JSONObject();
        JSONObject jsonObjectPwd = new JSONObject();
        try {
            jsonObjectPwd.put("imei", imei);
            jsonObjectPwd.put("password", password);
            // The state goes as the string "1" for on and "0" for off, not as a JSON boolean.
            jsonObjectPwd.put("relay", isOn ? "1" : "0");

            jsObject.put("relay", jsonObjectPwd);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 切换设备防盗状态
    //{"antithefted":{"imei":"xxxxxxxxxxxxxxx","antithefted":"0"}}
    public void switchAntithefted(String imei, boolean isOn, Callback callback) {
        // Same endpoint as switchRelay. The wrapper key "antithefted" selects the command, and no
        // device password is sent.
        final String urlStr = String.format("https://%s/v2/device-control/action?access-token=%s", "openapi.tracker.example",
                access_token);
        final JSONObject jsObject = new JSONObject();
        JSONObject jsonObjectPwd = new JSONObject();
        try {
            jsonObjectPwd.put("imei", imei);
            jsonObjectPwd.put("antithefted", isOn ? "1" : "0");
            jsObject.put("antithefted", jsonObjectPwd);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // 清除设备报警
    //{"clearAlarm":{"imei":"xxxxxxxxxxxxxxx"}}
    public void clearDeviceAlarm(String imei,  Callback callback) {
        // Same device-control endpoint. The wrapper key "clearAlarm" selects the command, and the
        // only field is the imei.
        final String urlStr = String.format("https://%s/v2/device-control/action?access-token=%s", "openapi.tracker.example",
                access_token);
        final JSONObject jsObject = new JSONObject();
        JSONObject jsonObjectPwd = new JSONObject();
        try {
            jsonObjectPwd.put("imei", imei);
            jsObject.put("clearAlarm", jsonObjectPwd);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // 获取版本信息
    public void getAppVersion(Callback callback) {
        // Goes through get(), so it answers LOGIN when no token is set yet.
        String urlStr = String.format("https://%s/v2/app-version", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", Constants.STATE);
        params.put("os", Constants.OS);
        get(callback, urlStr ,params);
    }
    // 获取所有通知
    public void getNotification(long offset,  Callback callback) {
        String urlStr = String.format("https://%s/v2/notification", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        // The offset is sent as a decimal string under the key "date", for example 1700 becomes
        // date=1700.
        params.put("date", offset+ "");
        get(callback, urlStr ,params);
    }
    // 更新或添加新的snapshot地址
    public void updateSnapshotAddr(int isGeo, String imei, String addr, long pid, long time, Callback callback) {
        // All six values go into the PUT body as JSON strings. For example, isGeo 1 becomes
        // "is_geo":"1". The address is escaped by JSONObject, so it may hold quotes or non-ASCII
        // text.
        String urlStr = String.format("https://%s/v2/snapshots", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("time", time +"");
        params.put("pid", pid +"");
        params.put("is_geo", isGeo +"");
        params.put("imei", imei);
        params.put("address", addr);
        put(callback, urlStr,params);
    }
    // 获取所有设备类型
    public void getAllProduct(Callback callback) {
        String urlStr = String.format("https://%s/v2/products", "openapi.tracker.example");
        // Skips the token check, and the null map adds no query pairs beyond access-token.
        getWithoutLogin(callback, urlStr,null);
    }
    // 向服务器发送调试信息
    //{"msg":"测试"}
    public void sendDebugMsg(String msg, final Callback callback) {
        String urlStr = String.format("https://%s/v2/debug", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        // The message goes in the POST body as {"msg": msg}, so the token check in commonPost
        // applies.
        params.put("msg", msg);
        post(callback, urlStr,params);
    }
    // 更新 journey 起始或终点地址
    public void updatejourneyReportAddr(final String imei, final long start_pid, final long pid, final String address, boolean isStart, final Callback callback) {
        // Both pid keys are always sent. isStart picks whether the address goes under start_addr
        // or end_addr.
        String urlStr = String.format("https://%s/v2/report-journeys", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("start_pid", start_pid +"");
        params.put("end_pid", pid +"");
        params.put("imei", imei);
        if (isStart) {
            params.put("start_addr", address);
        }else {
            params.put("end_addr", address);
        }
        put(callback, urlStr,params);
    }
    // 获取所有设备
    public void getDevice(Callback callback) {
        String urlStr = String.format("https://%s/v2/devices", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        // A limit of 999999 asks for every row in a single page. The poi, geofence and
        // support-function requests below do the same.
        params.put("limit", "999999");
        get(callback, urlStr,params);
    }
    // 获取所有poi
    public void getPois(Callback callback) {
        String urlStr = String.format("https://%s/v2/pois", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", "999999");
        get(callback, urlStr,params);
    }

    // 获取所有关联poi
    public void getPoiDevices(Callback callback) {
        String urlStr = String.format("https://%s/v2/poi-devices", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", "999999");
        get(callback, urlStr,params);
    }

    // 获取所有geo
    public void getGeofences(Callback callback) {
        String urlStr = String.format("https://%s/v2/geofences", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", "999999");
        get(callback, urlStr,params);
    }

    // 获取所有关联geo
    public void getGeofenceDevices(Callback callback) {
        String urlStr = String.format("https://%s/v2/geofence-devices", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", "999999");
        get(callback, urlStr,params);
    }

    // 获取历史轨迹
    public void getPlayBackJourney(String imei, long startdate, long enddate, Callback callback) {
        // The range bounds are sent as decimal strings exactly as given. type is -1 and there is a
        // large limit, so all journeys come back in one reply.
        HashMap<String, String> params = new HashMap<>();
        params.put("imei", imei);
        params.put("from_date", String.valueOf(startdate));
        params.put("to_date", String.valueOf(enddate));
        params.put("type", "-1");
        params.put("limit", "999999");
        // getRawOffset is in milliseconds, and dividing by 3600000 keeps whole hours with integer
        // division, dropping any fraction. UTC+5:30 gives 19800000/3600000 = 5, and UTC-3 gives
        // -3. Daylight saving is not included.
        String theTimeZone = String.valueOf(TimeZone.getDefault().getRawOffset()/3600000);
        params.put("time_zone", theTimeZone);
        String urlStr = String.format("https://%s/v2/journey-printdatas", "openapi.tracker.example");
        get(callback, urlStr,params);
    }

    // 获取回放snapshot
    public void getPlayBackSnapshot(String imei, long startdate, long enddate, int offset, Callback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("imei", imei);
        params.put("from_date", String.valueOf(startdate));
        params.put("to_date", String.valueOf(enddate));
        params.put("offset", String.valueOf(offset));
        // Snapshots come back 2000 per page, so a caller moves through a range with offsets 0,
        // 2000, 4000 and so on, until a page comes back short.
        params.put("limit", "2000");
        String urlStr = String.format("https://%s/v2/snapshots", "openapi.tracker.example");
        get(callback, urlStr,params);
    }

    // 获取设备功能状态
    public void getProductSupportFunction(Callback callback) {
        String urlStr = String.format("https://%s/v2/support-functions", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("limit", "999999");
        get(callback, urlStr,params);
    }

    // 获取报警点
    public void getAlertReport(String imei, long startdate, long enddate, Callback callback) {
        // Uses the same range, type and limit as the journey request, with no time_zone.
        // alarm_code is a fixed value passed through unchanged.
        HashMap<String, String> params = new HashMap<>();
        params.put("imei", imei);
        params.put("from_date", String.valueOf(startdate));
        params.put("to_date", String.valueOf(enddate));
        params.put("type", "-1");
        params.put("limit", "999999");
        params.put("alarm_code", "27270516");
        String urlStr = String.format("https://%s/v2/alarm-points", "openapi.tracker.example");
        get(callback, urlStr,params);
    }

    // 获取用户全部信息
    public void getUserAllConfig( Callback callback) {
        // The null map adds no query pairs beyond the token.
        String urlStr = String.format("https://%s/v2/user-all-configs", "openapi.tracker.example");
        get(callback, urlStr,null);
    }
    // 获取油量容积转换表
    public void getDeviceFuelTicks(String imei,Callback callback) {
        String urlStr = String.format("https://%s/v2/device-fuel-ticks", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        params.put("imei", imei);
        get(callback, urlStr,params);
    }
    // 删除油表
    public void deleteDeviceFuelTick(String id, Callback callback) {
        // The id goes into the path without encoding, unlike the alarm-policy methods. DELETE
        // sends no body.
        String urlStr = String.format("https://%s/v2/device-fuel-ticks/%s", "openapi.tracker.example",id);
        delete(callback, urlStr,null);
    }
    // 修改油表
    public void updateDeviceFuelTick(String id, HashMap<String, String> params,  Callback callback) {
        String urlStr = String.format("https://%s/v2/device-fuel-ticks/%s", "openapi.tracker.example",id);
        // The caller's map becomes the JSON body, so every field in it is sent as a string.
        put(callback, urlStr,params);
    }
    // 添加油表
    public void addDeviceFuelTick(HashMap<String, String> params,  Callback callback) {
        String urlStr = String.format("https://%s/v2/device-fuel-ticks", "openapi.tracker.example");
        post(callback, urlStr,params);
    }
    // 更新用户配置
    public void updateUserConfig(HashMap<String, String> m_params,  Callback callback) {
        String urlStr = String.format("https://%s/v2/user-all-configs", "openapi.tracker.example");
        // Same path as getUserAllConfig, with PUT changing what GET reads.
        put(callback, urlStr,m_params);
    }
    // 更新设备配置
    public void updateDeviceConfig(String id,HashMap<String, String> m_params,  Callback callback) {
        // The id goes into the path without encoding, and the map becomes the body.
        String urlStr = String.format("https://%s/v2/device-configs/%s", "openapi.tracker.example",id);
        put(callback, urlStr,m_params);
    }

    // 忘记密码
    //{"sendForgetPasswordEmail":{"name":"xxxx"}}
    public void forgetPwd(String userName, Callback callback) {
        // The user-control action needs no token, so this and registerUser also work before
        // sign-in.
        String urlStr = String.format("https://%s/v2/user-control/action", "openapi.tracker.example");
        final JSONObject jsObject = new JSONObject();
        JSONObject jsonObjectPwd = new JSONObject();
        try {
            jsonObjectPwd.put("name", userName);
            jsObject.put("sendForgetPasswordEmail", jsonObjectPwd);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 注册用户
    public void registerUser(JSONObject registerUser, Callback callback) {
        String urlStr = String.format("https://%s/v2/user-control/action", "openapi.tracker.example");
        final JSONObject jsObject = new JSONObject();
        try {
            // The caller's object is nested under "registerUser" unchanged, so the caller decides
            // every field in it.
            jsObject.put("registerUser", registerUser);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 添加新的设备
    public void addNewDevice(JSONObject device, Callback callback) {
        // The caller's device object is nested under "bindDevice". The token is taken from the
        // field when this method runs.
        String urlStr = String.format("https://%s/v2/device-control/action?access-token=%s", "openapi.tracker.example",access_token);
        final JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("bindDevice", device);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 校验密码
    //{"verifyPassword":{"imei":"xxxxxxxxxxxxxxx","password":"xxxx"}}
    public void checkPwd(String imei,String pwd, Callback callback) {
        // Both values go in the body as given, with no digest applied.
        String urlStr = String.format("https://%s/v2/device-control/action?access-token=%s", "openapi.tracker.example",access_token);
        JSONObject jsObject = new JSONObject();
        JSONObject jsonObjectPwd = new JSONObject();
        try {
            jsonObjectPwd.put("imei", imei);
            jsonObjectPwd.put("password", pwd);
            jsObject.put("verifyPassword", jsonObjectPwd);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 修改设备速度上限
    //{"setSpeedLimit":{"imei":"xxxxxxxxxxxxxxx","password":"xxxx","data":{"speed_limit":"200"}}}
    public void updateSpeedLimit(String imei, String pwd,String speedLimit,  Callback callback) {
        String urlStr = String.format("https://%s/v2/device-control/action?access-token=%s", "openapi.tracker.example",access_token);
        final JSONObject jsObject = new JSONObject();
        JSONObject jsonObjectPwd = new JSONObject();
        try {
            jsonObjectPwd.put("imei", imei);
            jsonObjectPwd.put("password", pwd);
            JSONObject dataspeedlimit = new JSONObject();
            // The limit is one level deeper than imei and password, inside a "data" object.
            dataspeedlimit.put("speed_limit", speedLimit);
            jsonObjectPwd.put("data", dataspeedlimit);
            jsObject.put("setSpeedLimit", jsonObjectPwd);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 修改设备mileage值
    //{"setMileage":{"imei":"xxxxxxxxxxxxxxx","password":"xxxx","data":{"mileage":"1000"}}}
    public void updateMileage(String imei, String pwd, String mileage,  Callback callback) {
        String urlStr = String.format("https://%s/v2/device-control/action?access-token=%s", "openapi.tracker.example",access_token);
        final JSONObject jsObject = new JSONObject();
        JSONObject jsonObjectPwd = new JSONObject();
        try {
            jsonObjectPwd.put("imei", imei);
            jsonObjectPwd.put("password", pwd);
            // Like the speed limit, the mileage goes inside a "data" object as the string given.
            JSONObject m_mileage = new JSONObject();
            m_mileage.put("mileage", mileage);
            jsonObjectPwd.put("data", m_mileage);
            jsObject.put("setMileage", jsonObjectPwd);
            action(urlStr, jsObject, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 删除报警策略
    public void deleteAlarmStrategy(String stratergyId, Callback callback) {
        URI uri;
        // The string has no scheme, and the URI constructor below adds "https". It takes the
        // string as the scheme-specific part and quotes characters that are not legal there. An id
        // of "a b" becomes .../alarm-policies/a%20b.
        String urlStr = String.format("//%s/v2/alarm-policies/%s", "openapi.tracker.example",stratergyId);
        try {
            uri = new URI("https", urlStr, null);
            urlStr = uri.toASCIIString();
            // URI.create parses the encoded string again. toASCIIString then returns it unchanged,
            // because it is already in ASCII form.
            uri = URI.create(urlStr);
            urlStr = uri.toASCIIString();
            delete(callback, urlStr,null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    // 获取报警策略
    public void getAlarmStrategy( Callback callback) {
        String urlStr = String.format("https://%s/v2/alarm-policies", "openapi.tracker.example");
        get(callback, urlStr,null);
    }

    // 修改报警策略名称
    public void updateAlarmStrategyName(String stratergyId,String newName,  Callback callback) {
        URI uri;
        // Builds the URL the same way as deleteAlarmStrategy, so ids with spaces or non-ASCII
        // characters reach the server encoded.
        String urlStr = String.format("//%s/v2/alarm-policies/%s", "openapi.tracker.example",stratergyId);
        try {
            uri = new URI("https", urlStr, null);
            urlStr = uri.toASCIIString();
            uri = URI.create(urlStr);
            urlStr = uri.toASCIIString();
            HashMap<String, String> m_params = new HashMap<>();
            m_params.put("sname", newName);
            put(callback, urlStr,m_params);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    // 修改报警策略
    public void updateAlarmStrategy(String m_params,  Callback callback) {
        String urlStr = String.format("https://%s/v2/alarm-policies", "openapi.tracker.example");
        HashMap<String, String> params = new HashMap<>();
        // The whole policy is sent as one string field named "values", which the caller formats in
        // advance.
        params.put("values", m_params);
        put(callback, urlStr,params);
    }

    // 添加报警策略
    public void addAlarmStrategy(HashMap<String,String> params,  Callback callback) {
        String urlStr = String.format("https://%s/v2/alarm-policies", "openapi.tracker.example");
        post(callback, urlStr,params);
    }

    // 更新报警策略设备
    public void updateAlarmStrategyDevice(String stratergyId,String devices,  Callback callback) {
        URI uri;
        // Builds the URL the same way as the other alarm-policy-by-id methods. The device list
        // goes in the body as the string the caller passes.
        String urlStr = String.format("//%s/v2/alarm-policies/%s", "openapi.tracker.example",stratergyId);
        try {
            uri = new URI("https", urlStr, null);
            urlStr = uri.toASCIIString();
            uri = URI.create(urlStr);
            urlStr = uri.toASCIIString();
            HashMap<String, String> m_params = new HashMap<>();
            m_params.put("devices", devices);
            put(callback, urlStr,m_params);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    // 修改用户密码
    public void changeUserPwd(String oldPwd, String newPwd, Callback callback) {
        String urlStr = String.format("https://%s/v2/users", "openapi.tracker.example");

        HashMap<String, String> m_params = new HashMap<>();
        // Both passwords go through the same Utils.MD5 that login uses, so curr_password is in the
        // same form as the value sent at sign-in.
        m_params.put("curr_password", Utils.MD5(oldPwd));
        m_params.put("password", Utils.MD5(newPwd));
        put(callback, urlStr,m_params);
    }

    //获取用户配置
    public void getUserConfig( Callback callback) {
        // Same /v2/users path as changeUserPwd, with GET reading what that PUT changes.
        String urlStr = String.format("https://%s/v2/users", "openapi.tracker.example");
        get(callback, urlStr,null);
    }
}
