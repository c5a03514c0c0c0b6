/*
 * Stores device information as JSON text in user_device_info, one row per pair of user id and
 * IMEI. updateDeviceInfos replaces a user's whole set inside one transaction. updateDeviceInfo
 * upserts a single device, and the getters parse rows back into JSONObject values.
 */
package com.solvavia.tracker.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDeviceInfoHelper {
    private DBHelper dbHelper;
    private final String tableName = "user_device_info";
    public UserDeviceInfoHelper(Context context){
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * Deletes all of the user's rows, then inserts one row per map entry. Map keys are the IMEIs,
     * and values are stored as their toString text. An empty map simply removes every device for
     * that user.
     */
    public void updateDeviceInfos(long user_id,HashMap<String,JSONObject> devices) {
        // The delete and the inserts share this transaction only if each getWritableDatabase call
        // returns the same database object.
        dbHelper.getWritableDatabase().beginTransaction();
        deleteDeviceByUserId(user_id);
        for(String imei : devices.keySet()){
            add(user_id,imei,devices.get(imei));
        }
        // Marking success before endTransaction is what commits the work. Ending without it rolls
        // back the delete and the inserts.
        dbHelper.getWritableDatabase().setTransactionSuccessful();
        dbHelper.getWritableDatabase().endTransaction();
    }

    /**
     * Returns the count of updated rows or the new row id. A row with unparseable JSON counts as
     * missing, so a new row is inserted for it.
     */
    public long updateDeviceInfo(long user_id,String imei,JSONObject deviceInfo) {
        JSONObject device = getDevice(user_id, imei);
        if (device!=null) {
            return update(user_id, imei, deviceInfo);
        }else{
            return add(user_id,imei,deviceInfo);
        }
    }

    private long update(long user_id, String imei, JSONObject deviceInfo){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("device_info", deviceInfo.toString());
        return db.update(tableName, values, "user_id = ? and imei = ?", new String[] {String.valueOf(user_id), imei});
    }

    private long add(long user_id,String imei,JSONObject deviceInfo){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("imei", imei);
        values.put("device_info", deviceInfo.toString());
        return db.insert(tableName, "", values);
    }

    public long deleteDeviceByUserId(long user_id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, "user_id=?", new String[]{String.valueOf(user_id)});
    }

    /**
     * Returns the first row for the pair, or null when none exists or its text fails to parse.
     */
    public JSONObject getDevice(long user_id,String imei) {
        Cursor cursor=null;
        JSONObject jsonDeviceInfo=null;
        try{
            cursor = dbHelper.getReadableDatabase().query(tableName, new String[]{"user_id", "imei","device_info"},
                    "user_id = ? and imei=?",
                    new String[]{String.valueOf(user_id),imei}, null, null, null);
            if (cursor!=null&&cursor.moveToFirst()) {
                String deviceInfo = cursor.getString(cursor.getColumnIndex("device_info"));
                jsonDeviceInfo = new JSONObject(deviceInfo);
                return jsonDeviceInfo;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return null;
    }

    public List<JSONObject> getDeviceByUserId(long user_id){
        Cursor cursor=null;
        List<JSONObject> jsonDeviceInfos;
        JSONObject jsonDeviceInfo;
        try{
            cursor = dbHelper.getReadableDatabase().query(tableName, new String[]{"user_id", "imei","device_info"},
                    "user_id = ?",
                    new String[]{String.valueOf(user_id)}, null, null, null);

            // Rows keep whatever order the query returns, since no ORDER BY is given. An empty
            // list means the user has no stored devices.
            jsonDeviceInfos = new ArrayList<JSONObject>();
            while (cursor!=null&&cursor.moveToNext()) {
                String deviceInfo = cursor.getString(cursor.getColumnIndex("device_info"));
                // One unparseable row makes the whole method return null instead of a partial
                // list.
                jsonDeviceInfo = new JSONObject(deviceInfo);
                jsonDeviceInfos.add(jsonDeviceInfo);
            }
            return jsonDeviceInfos;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return null;
    }
}
