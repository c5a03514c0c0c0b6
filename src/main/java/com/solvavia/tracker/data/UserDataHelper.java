/*
 * Keeps one saved username and password in the user table. addUserData deletes every existing row
 * before inserting. getUserData reads back the first row as a two-element array, or null when the
 * table is empty.
 */
package com.solvavia.tracker.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserDataHelper {
    private DBHelper dbHelper;
    private final String tableName = "user";
    public UserDataHelper(Context context){

        dbHelper = DBHelper.getInstance(context);
    }

    public String[] getUserData() {
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(tableName, new String[]{"user_name", "password"}, null, null, null, null, null);
            // The loop body returns on its first pass, so at most one row is read.
            while (cursor!=null&&cursor.moveToNext()) {
                String username = cursor.getString(cursor.getColumnIndex("user_name"));
                String password = cursor.getString(cursor.getColumnIndex("password"));
                return new String[]{username,password};
            }
        } finally {
            if(cursor!=null){
                cursor.close();
            }
        }
        return null;
    }

    public long addUserData(String username,String password){
        clearData();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Lowercased with the default locale before storage, so getUserData may return a different
        // case than was passed in.
        values.put("user_name", username.toLowerCase());
        values.put("password", password);
        return db.insert(tableName, "", values);
    }

    public int clearData(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows deleted.
        return db.delete(tableName, null, null);
    }
}
