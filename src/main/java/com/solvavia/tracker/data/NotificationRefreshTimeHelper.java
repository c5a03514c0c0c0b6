/*
 * Keeps a per-user timestamp in the "notification_refresh_time" table. getNotificationRefreshTime
 * reads it and falls back to one day before now when nothing usable is stored.
 * updateNotificationRefreshTime first checks whether the user already has a row, then updates it
 * or inserts one.
 */
package com.solvavia.tracker.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class NotificationRefreshTimeHelper {

    private final String tableName = "notification_refresh_time";
    private DBHelper dbHelper;

    public NotificationRefreshTimeHelper(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * Returns the stored date of the first row found for the user. When there is no row, or the
     * stored value is 0, it returns the current time minus 86,400,000 ms. Example: at now =
     * 1,000,000,000 ms with no row, the result is 913,600,000.
     */
    public long getNotificationRefreshTime(Long user_id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    "user_id",
                    "date",
            }, "user_id= ?", new String[]{String.valueOf(user_id)},
                    null, null, null);
            long date =0;
            if (cursor != null && cursor.moveToNext()) {
                date = cursor.getLong(cursor.getColumnIndex("date"));
            }
            if(date == 0){
                // 24*60*60*1000 is computed in int arithmetic and equals 86,400,000, well inside
                // the int range, before it is subtracted from the long time.
                date = new Date().getTime() - 24*60*60*1000;
            }
            return date;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks for an existing row first, so the user's row is updated when present and a new one
     * inserted otherwise.
     */
    public void updateNotificationRefreshTime(Long user_id,long date) {
        if (isExistRecord(user_id)) {
            update(user_id,date);
        } else {
            add(user_id,date);
        }
    }

    /**
     * True when at least one row exists for this user; the cursor is closed on both the true and
     * false paths.
     */
    private boolean isExistRecord(Long user_id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    "user_id",
                    "date",
            }, "user_id= ?", new String[]{String.valueOf(user_id)},
                    null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                return true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Writes the new date into every row with this user_id and returns how many changed.
     */
    private long update(Long user_id,long date) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("date", date);

        return db.update(tableName, values, "user_id=?", new String[]{String.valueOf(user_id)});
    }

    private long add(Long user_id,long date) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("date", date);

        return db.insert(tableName, "", values);
    }
}
