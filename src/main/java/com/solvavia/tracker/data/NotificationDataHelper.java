/*
 * Stores and reads alert notifications for tracked devices in the "notification" SQLite table,
 * using a database helper obtained from DBHelper. Batch writes go through updateNotifications,
 * which wraps a single transaction around updateNotification for each item. updateNotification
 * looks for an existing row with the same imei, alert_code and date (epoch milliseconds) and
 * either overwrites it by id or inserts a new unread row. Every reader runs a filtered query over
 * the same fifteen columns and copies each cursor row into a new TrackerNotification, closing the
 * cursor in a finally block. The remaining methods set the isRead flag or delete rows by id, imei,
 * user or all at once.
 */
package com.solvavia.tracker.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationDataHelper {

    /**
     * Table name used by every statement in this class.
     */
    private final String tableName = "notification";
    /**
     * Set once in the constructor. Each method asks it for a readable or writable database at the
     * moment of the call rather than keeping a database reference.
     */
    private DBHelper dbHelper;

    public NotificationDataHelper(Context context) {
        dbHelper = DBHelper.getInstance(context);
    }

    /**
     * Begins a transaction, runs updateNotification for each item so all their lookups and writes
     * share it, then marks it successful and ends it, which commits. An empty list commits an
     * empty transaction.
     */
    public void updateNotifications(List<TrackerNotification> notifications) {
        dbHelper.getWritableDatabase().beginTransaction();
        for (int i = 0; i < notifications.size(); i++) {
            updateNotification(notifications.get(i));
        }
        dbHelper.getWritableDatabase().setTransactionSuccessful();
        dbHelper.getWritableDatabase().endTransaction();
    }

    /**
     * Upserts one notification keyed on the triple imei, alert_code and date.getTime(); getDate()
     * must be non-null. Example: incoming imei "X", alert_code 5, date 1000 ms with a stored row
     * of id 7 holding the same three values. Id 7 is copied onto the caller's object, so the
     * argument is mutated. updateById then rewrites every data column but isRead, so an earlier
     * read mark survives. With no match, add inserts a new row. If several rows match, only the
     * first returned is updated.
     */
    public void updateNotification(TrackerNotification trackerNotification) {
        List<TrackerNotification> trackerNotificationList = query(trackerNotification.getImei(), trackerNotification.getAlert_code(),trackerNotification.getDate().getTime());
        if(trackerNotificationList.size() > 0){
            TrackerNotification tracker =  trackerNotificationList.get(0);
            trackerNotification.setId(tracker.getId());
            updateById(trackerNotification);
        }else{
            add(trackerNotification);
        }
    }

    /**
     * Inserts one row and returns the new row id, or -1 if SQLiteDatabase.insert fails. The id
     * column is not supplied, so its value comes from the table definition.
     */
    private long add(TrackerNotification notification) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("user_id", notification.getUser_id());

        // New notifications always start unread; updates elsewhere never write this column, so
        // only the setRead methods change it.
        values.put("isRead", 0);
        values.put("imei", notification.getImei());
        values.put("name", notification.getName());
        values.put("pid", notification.getPid());
        values.put("lat", notification.getLat());
        values.put("lng", notification.getLng());
        values.put("addr", notification.getAddr());
        values.put("alert", notification.getAlert());
        // Dates are stored as epoch milliseconds, the same form that the triple lookup and
        // setRead(String, long, long) compare against, and that the readers turn back into Date.
        values.put("date", notification.getDate().getTime());
        values.put("speed", notification.getSpeed());
        values.put("mileage", notification.getMileage());
        values.put("acc", notification.getAcc());
        values.put("alert_code", notification.getAlert_code());

        return db.insert(tableName, "", values);

    }

    /**
     * Removes every row for every user, since the statement has no WHERE clause.
     */
    public void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = "delete " + " from " + tableName + ";";
        db.execSQL(sql);
    }

    /**
     * Overwrites all data columns of the row whose id equals notification.getId(). isRead is left
     * out of the values, so the read state is kept. Returns the number of rows changed, 0 when the
     * id matches nothing.
     */
    public long updateById(TrackerNotification notification) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("user_id", notification.getUser_id());
        values.put("imei", notification.getImei());
        values.put("name", notification.getName());
        values.put("pid", notification.getPid());
        values.put("lat", notification.getLat());
        values.put("lng", notification.getLng());
        values.put("addr", notification.getAddr());
        values.put("alert", notification.getAlert());
        values.put("date", notification.getDate().getTime());
        values.put("speed", notification.getSpeed());
        values.put("mileage", notification.getMileage());
        values.put("acc", notification.getAcc());
        values.put("alert_code", notification.getAlert_code());


        // The id is bound as a selection argument instead of being concatenated into the SQL.
        return db.update(tableName, values, "id=?", new String[]{Integer.toString(notification.getId())});
    }

    /**
     * Same column set as updateById, but every row whose pid matches is overwritten. Those rows
     * keep their own id and isRead values. Returns the count of affected rows.
     */
    public long updateByPid(TrackerNotification notification) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("user_id", notification.getUser_id());
        values.put("imei", notification.getImei());
        values.put("name", notification.getName());
        values.put("pid", notification.getPid());
        values.put("lat", notification.getLat());
        values.put("lng", notification.getLng());
        values.put("addr", notification.getAddr());
        values.put("alert", notification.getAlert());
        values.put("date", notification.getDate().getTime());
        values.put("speed", notification.getSpeed());
        values.put("mileage", notification.getMileage());
        values.put("acc", notification.getAcc());
        values.put("alert_code", notification.getAlert_code());


        return db.update(tableName, values, "pid=?", new String[]{Long.toString(notification.getPid())});
    }

    /**
     * Rewrites all rows sharing the notification's imei, alert_code and date-in-milliseconds
     * triple, the same key updateNotification uses to look rows up, and returns how many changed.
     */
    private long update(TrackerNotification notification) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("user_id", notification.getUser_id());
        values.put("imei", notification.getImei());
        values.put("name", notification.getName());
        values.put("pid", notification.getPid());
        values.put("lat", notification.getLat());
        values.put("lng", notification.getLng());
        values.put("addr", notification.getAddr());
        values.put("alert", notification.getAlert());
        values.put("date", notification.getDate().getTime());
        values.put("speed", notification.getSpeed());
        values.put("mileage", notification.getMileage());
        values.put("acc", notification.getAcc());
        values.put("alert_code", notification.getAlert_code());
        return db.update(tableName, values, "imei=? and alert_code = ? and date = ?", new String[]{notification.getImei(), String.valueOf(notification.getAlert_code()), String.valueOf(notification.getDate().getTime())});
    }

    /**
     * Marks the single row with this id as read and returns the number of rows changed.
     */
    public long setRead(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        return db.update(tableName, values, "id=?", new String[]{Integer.toString(id)});
    }

    /**
     * Marks every notification of one device as read, for all users at once, and returns the
     * number of rows changed.
     */
    public long setRead(String imei) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        return db.update(tableName, values, "imei=?", new String[]{imei});
    }

    /**
     * Returns every stored notification for all users. Without an ORDER BY the row order is
     * whatever SQLite produces. An empty table yields an empty list, not null.
     */
    public List<TrackerNotification> query() {
        Cursor cursor = null;
        List<TrackerNotification> notifications;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    "id",
                    "user_id",
                    "isRead",
                    "imei",
                    "name",
                    "pid",
                    "lat",
                    "lng",
                    "addr",
                    "alert",
                    "date",
                    "speed",
                    "mileage",
                    "acc",
                    "alert_code",
            }, null, null, null, null, null);
            // The list is built only after the query succeeds. If the query throws, the exception
            // propagates once finally has run.
            notifications = new ArrayList<TrackerNotification>();

            //如果查询结果的游标不空
            while (cursor != null && cursor.moveToNext()) {
                TrackerNotification tempNotification = new TrackerNotification();
                // Columns are located by name on every row, so these names must stay in step with
                // the projection above. A name missing from the projection makes getColumnIndex
                // return -1.
                tempNotification.setId(cursor.getInt(cursor.getColumnIndex("id")));

                tempNotification.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));

                tempNotification.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));

                tempNotification.setImei(cursor.getString(cursor.getColumnIndex(("imei"))));
                tempNotification.setName(cursor.getString(cursor.getColumnIndex(("name"))));
                tempNotification.setPid(cursor.getLong(cursor.getColumnIndex(("pid"))));
                tempNotification.setLat(cursor.getDouble(cursor.getColumnIndex(("lat"))));
                tempNotification.setLng(cursor.getDouble(cursor.getColumnIndex(("lng"))));
                tempNotification.setAddr(cursor.getString(cursor.getColumnIndex(("addr"))));
                tempNotification.setAlert(cursor.getString(cursor.getColumnIndex(("alert"))));
                // The stored milliseconds are rebuilt into a Date, mirroring how add and the
                // update methods write getDate().getTime().
                tempNotification.setDate(new Date(cursor.getLong(cursor.getColumnIndex(("date")))));
                tempNotification.setSpeed(cursor.getFloat(cursor.getColumnIndex(("speed"))));
                tempNotification.setMileage(cursor.getLong(cursor.getColumnIndex(("mileage"))));
                tempNotification.setAcc(cursor.getInt(cursor.getColumnIndex(("acc"))));
                tempNotification.setAlert_code(cursor.getLong(cursor.getColumnIndex(("alert_code"))));
                notifications.add(tempNotification);
            }
        } finally {
            // Closing in finally releases the cursor even when one of the getters above throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    /**
     * Returns all notifications of one user in unspecified order. String.valueOf on a null Integer
     * gives the text "null", which is bound as the argument.
     */
    public List<TrackerNotification> query(Integer user_id) {
        Cursor cursor = null;
        List<TrackerNotification> notifications;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    "id",
                    "user_id",
                    "isRead",
                    "imei",
                    "name",
                    "pid",
                    "lat",
                    "lng",
                    "addr",
                    "alert",
                    "date",
                    "speed",
                    "mileage",
                    "acc",
                    "alert_code",
            }, "user_id=?", new String[]{String.valueOf(user_id)}, null, null, null);
            notifications = new ArrayList<TrackerNotification>();

            while (cursor != null && cursor.moveToNext()) {
                TrackerNotification tempNotification = new TrackerNotification();
                tempNotification.setId(cursor.getInt(cursor.getColumnIndex("id")));

                tempNotification.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                tempNotification.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));

                tempNotification.setImei(cursor.getString(cursor.getColumnIndex(("imei"))));
                tempNotification.setName(cursor.getString(cursor.getColumnIndex(("name"))));
                tempNotification.setPid(cursor.getLong(cursor.getColumnIndex(("pid"))));
                tempNotification.setLat(cursor.getDouble(cursor.getColumnIndex(("lat"))));
                tempNotification.setLng(cursor.getDouble(cursor.getColumnIndex(("lng"))));
                tempNotification.setAddr(cursor.getString(cursor.getColumnIndex(("addr"))));
                tempNotification.setAlert(cursor.getString(cursor.getColumnIndex(("alert"))));
                tempNotification.setDate(new Date(cursor.getLong(cursor.getColumnIndex(("date")))));
                tempNotification.setSpeed(cursor.getFloat(cursor.getColumnIndex(("speed"))));
                tempNotification.setMileage(cursor.getLong(cursor.getColumnIndex(("mileage"))));
                tempNotification.setAcc(cursor.getInt(cursor.getColumnIndex(("acc"))));
                tempNotification.setAlert_code(cursor.getLong(cursor.getColumnIndex(("alert_code"))));
                notifications.add(tempNotification);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    /**
     * Returns one user's notifications for one device, newest first. Because date holds epoch
     * milliseconds, "date desc" sorts numerically in reverse chronological order.
     */
    public List<TrackerNotification> query(Integer user_id,String imei) {
        Cursor cursor = null;
        List<TrackerNotification> notifications;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    "id",
                    "user_id",
                    "isRead",
                    "imei",
                    "name",
                    "pid",
                    "lat",
                    "lng",
                    "addr",
                    "alert",
                    "date",
                    "speed",
                    "mileage",
                    "acc",
                    "alert_code",
            }, "user_id=? and imei = ?",new String[]{String.valueOf(user_id),imei},  null, null, "date desc");
            notifications = new ArrayList<TrackerNotification>();

            while (cursor != null && cursor.moveToNext()) {
                TrackerNotification tempNotification = new TrackerNotification();
                tempNotification.setId(cursor.getInt(cursor.getColumnIndex("id")));

                tempNotification.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                tempNotification.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));

                tempNotification.setImei(cursor.getString(cursor.getColumnIndex(("imei"))));
                tempNotification.setName(cursor.getString(cursor.getColumnIndex(("name"))));
                tempNotification.setPid(cursor.getLong(cursor.getColumnIndex(("pid"))));
                tempNotification.setLat(cursor.getDouble(cursor.getColumnIndex(("lat"))));
                tempNotification.setLng(cursor.getDouble(cursor.getColumnIndex(("lng"))));
                tempNotification.setAddr(cursor.getString(cursor.getColumnIndex(("addr"))));
                tempNotification.setAlert(cursor.getString(cursor.getColumnIndex(("alert"))));
                tempNotification.setDate(new Date(cursor.getLong(cursor.getColumnIndex(("date")))));
                tempNotification.setSpeed(cursor.getFloat(cursor.getColumnIndex(("speed"))));
                tempNotification.setMileage(cursor.getLong(cursor.getColumnIndex(("mileage"))));
                tempNotification.setAcc(cursor.getInt(cursor.getColumnIndex(("acc"))));
                tempNotification.setAlert_code(cursor.getLong(cursor.getColumnIndex(("alert_code"))));
                notifications.add(tempNotification);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }
    /**
     * Deletes the row with this id and returns the number of rows removed.
     */
    public int delete(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, "id=?", new String[]{Integer.toString(id)});
    }

    /**
     * Deletes every notification of a device across all users and returns the number of rows
     * removed.
     */
    public int delete(String imei) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, "imei=?", new String[]{imei});
    }

    /**
     * Deletes only the given user's notifications and returns the number of rows removed.
     */
    public int clearDataByUserId(Integer user_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, "user_id=?", new String[]{String.valueOf(user_id)});
    }

    /**
     * Marks as read the rows matching the same triple used by updateNotification. The date must be
     * passed in milliseconds; for example, pass 1000 for a notification whose getDate().getTime()
     * is 1000. Returns the number of rows changed.
     */
    public long setRead(String imei, long alert_code,long date) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        return db.update(tableName, values, "imei=? and alert_code = ? and date = ?", new String[]{imei, String.valueOf(alert_code), String.valueOf(date)});
    }

    /**
     * Returns every row with this pid as a list, which is empty when none match.
     */
    public List<TrackerNotification> queryByPid(long pid) {
        Cursor cursor = null;
        List<TrackerNotification> notifications;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    "id",
                    "user_id",
                    "isRead",
                    "imei",
                    "name",
                    "pid",
                    "lat",
                    "lng",
                    "addr",
                    "alert",
                    "date",
                    "speed",
                    "mileage",
                    "acc",
                    "alert_code",
            }, "pid = ?", new String[]{String.valueOf(pid)}, null, null, null);
            notifications = new ArrayList<TrackerNotification>();

            while (cursor != null && cursor.moveToNext()) {
                TrackerNotification tempNotification = new TrackerNotification();
                tempNotification.setId(cursor.getInt(cursor.getColumnIndex("id")));

                tempNotification.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                tempNotification.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));

                tempNotification.setImei(cursor.getString(cursor.getColumnIndex(("imei"))));
                tempNotification.setName(cursor.getString(cursor.getColumnIndex(("name"))));
                tempNotification.setPid(cursor.getLong(cursor.getColumnIndex(("pid"))));
                tempNotification.setLat(cursor.getDouble(cursor.getColumnIndex(("lat"))));
                tempNotification.setLng(cursor.getDouble(cursor.getColumnIndex(("lng"))));
                tempNotification.setAddr(cursor.getString(cursor.getColumnIndex(("addr"))));
                tempNotification.setAlert(cursor.getString(cursor.getColumnIndex(("alert"))));
                tempNotification.setDate(new Date(cursor.getLong(cursor.getColumnIndex(("date")))));
                tempNotification.setSpeed(cursor.getFloat(cursor.getColumnIndex(("speed"))));
                tempNotification.setMileage(cursor.getLong(cursor.getColumnIndex(("mileage"))));
                tempNotification.setAcc(cursor.getInt(cursor.getColumnIndex(("acc"))));
                tempNotification.setAlert_code(cursor.getLong(cursor.getColumnIndex(("alert_code"))));
                notifications.add(tempNotification);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    /**
     * Returns the matching row wrapped in a list, which is empty when the id is unknown. The
     * parameter is a long, but ids are read back with getInt.
     */
    public List<TrackerNotification> queryById(long id) {
        Cursor cursor = null;
        List<TrackerNotification> notifications;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    "id",
                    "user_id",
                    "isRead",
                    "imei",
                    "name",
                    "pid",
                    "lat",
                    "lng",
                    "addr",
                    "alert",
                    "date",
                    "speed",
                    "mileage",
                    "acc",
                    "alert_code",
            }, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
            notifications = new ArrayList<TrackerNotification>();

            while (cursor != null && cursor.moveToNext()) {
                TrackerNotification tempNotification = new TrackerNotification();
                tempNotification.setId(cursor.getInt(cursor.getColumnIndex("id")));

                tempNotification.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));
                tempNotification.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));

                tempNotification.setImei(cursor.getString(cursor.getColumnIndex(("imei"))));
                tempNotification.setName(cursor.getString(cursor.getColumnIndex(("name"))));
                tempNotification.setPid(cursor.getLong(cursor.getColumnIndex(("pid"))));
                tempNotification.setLat(cursor.getDouble(cursor.getColumnIndex(("lat"))));
                tempNotification.setLng(cursor.getDouble(cursor.getColumnIndex(("lng"))));
                tempNotification.setAddr(cursor.getString(cursor.getColumnIndex(("addr"))));
                tempNotification.setAlert(cursor.getString(cursor.getColumnIndex(("alert"))));
                tempNotification.setDate(new Date(cursor.getLong(cursor.getColumnIndex(("date")))));
                tempNotification.setSpeed(cursor.getFloat(cursor.getColumnIndex(("speed"))));
                tempNotification.setMileage(cursor.getLong(cursor.getColumnIndex(("mileage"))));
                tempNotification.setAcc(cursor.getInt(cursor.getColumnIndex(("acc"))));
                tempNotification.setAlert_code(cursor.getLong(cursor.getColumnIndex(("alert_code"))));
                notifications.add(tempNotification);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }
    /**
     * Exact-match lookup that updateNotification uses to decide between update and insert. The
     * comparison is on whole milliseconds. A notification for imei "X", code 5, dated 1000 ms
     * finds a row stored with date 1000 but not one stored with 1001, which is treated as a
     * different notification.
     */
    public List<TrackerNotification> query(String imei, long alert_code,long date) {
        Cursor cursor = null;
        List<TrackerNotification> notifications;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(tableName, new String[]{
                    "id",
                    "user_id",
                    "isRead",
                    "imei",
                    "name",
                    "pid",
                    "lat",
                    "lng",
                    "addr",
                    "alert",
                    "date",
                    "speed",
                    "mileage",
                    "acc",
                    "alert_code",
            }, "imei=? and alert_code = ? and date = ?", new String[]{imei, String.valueOf(alert_code), String.valueOf(date)}, null, null, null);
            notifications = new ArrayList<TrackerNotification>();

            //如果查询结果的游标不空
            while (cursor != null && cursor.moveToNext()) {
                TrackerNotification tempNotification = new TrackerNotification();
                tempNotification.setId(cursor.getInt(cursor.getColumnIndex("id")));

                tempNotification.setUser_id(cursor.getInt(cursor.getColumnIndex("user_id")));

                tempNotification.setIsRead(cursor.getInt(cursor.getColumnIndex("isRead")));

                tempNotification.setImei(cursor.getString(cursor.getColumnIndex(("imei"))));
                tempNotification.setName(cursor.getString(cursor.getColumnIndex(("name"))));
                tempNotification.setPid(cursor.getLong(cursor.getColumnIndex(("pid"))));
                tempNotification.setLat(cursor.getDouble(cursor.getColumnIndex(("lat"))));
                tempNotification.setLng(cursor.getDouble(cursor.getColumnIndex(("lng"))));
                tempNotification.setAddr(cursor.getString(cursor.getColumnIndex(("addr"))));
                tempNotification.setAlert(cursor.getString(cursor.getColumnIndex(("alert"))));
                tempNotification.setDate(new Date(cursor.getLong(cursor.getColumnIndex(("date")))));
                tempNotification.setSpeed(cursor.getFloat(cursor.getColumnIndex(("speed"))));
                tempNotification.setMileage(cursor.getLong(cursor.getColumnIndex(("mileage"))));
                tempNotification.setAcc(cursor.getInt(cursor.getColumnIndex(("acc"))));
                tempNotification.setAlert_code(cursor.getLong(cursor.getColumnIndex(("alert_code"))));
                notifications.add(tempNotification);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    public static void test(Context context) {
    }
}
