/*
 * Stores one JSON configuration text per user id in the user_config table. Writes are upserts that
 * read first, then update or insert. getUserConfig parses the stored text back, returning null
 * when no row exists or the text does not parse.
 */
package com.solvavia.tracker.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigHelper {

    private DBHelper dbHelper;
    private final String tableName = "user_config";
    public UserConfigHelper(Context context){
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * Returns the number of rows changed for an update, or the new row id for an insert, where
     * SQLite gives -1 on failure. A row whose text fails to parse reads as absent, so add is
     * chosen for it.
     */
    public long updateUserConfigInfo(long user_id,JSONObject jsonObject) {
        JSONObject config = getUserConfig(user_id);
        if (config != null) {
            return update(user_id, jsonObject);
        }
        else {
            return add(user_id, jsonObject);
        }
    }

    private long update(long user_id, JSONObject config){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_config", config.toString());
        // Rewrites only the config column, using user_id as the match key.
        return db.update(tableName, values, "user_id = ? ", new String[] {String.valueOf(user_id)});
    }

    private long add(long user_id,JSONObject config){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("user_config", config.toString());
        return db.insert(tableName, "", values);
    }

    public JSONObject getUserConfig(long user_id) {
        Cursor cursor=null;
        JSONObject jsonConfig=null;
        try{
            cursor = dbHelper.getReadableDatabase().query(tableName, new String[]{"user_id", "user_config"},
                    "user_id = ? ",
                    new String[]{String.valueOf(user_id)}, null, null, null);

            // Only the first matching row is read.
            if (cursor!=null&&cursor.moveToFirst()) {
                String configText = cursor.getString(cursor.getColumnIndex("user_config"));
                jsonConfig = new JSONObject(configText);
                return jsonConfig;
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
}
