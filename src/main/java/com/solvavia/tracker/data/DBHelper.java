/*
 * Opens the app's SQLite database and defines its six tables for timestamps, notifications,
 * per-user device info, users, user config and notification refresh times. Access goes through one
 * lazily created instance. Any version change drops all six tables and recreates them empty, so
 * stored rows do not survive an upgrade.
 */
package com.solvavia.tracker.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @Description 数据库帮助
 */
class DBHelper extends SQLiteOpenHelper {
	/**
	 * Built on the first getInstance call with the Context given then; contexts passed to later
	 * calls are ignored.
	 */
	private static DBHelper instance;
	private static String DATABASENAME = "devices.db";
	/**
	 * Raising this number runs onUpgrade on existing installs, which wipes every table.
	 */
	private static int DATABASEVERSION = 5;

	public DBHelper(Context context) {
		super(context, DATABASENAME, null, DATABASEVERSION);
	}

	public static DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// imei is the primary key, so each device has at most one timestamp row;
		// ImageTimeStampHelper relies on this when it chooses between update and insert.
		db.execSQL("CREATE Table timestamp (imei varchar(20) primary key, "
				+ "timestamp bigint);");
		db.execSQL("CREATE Table notification (id Integer primary key AUTOINCREMENT,user_id Integer,isRead int," +
				"imei varchar(20)," +
				"name vhchar(32)," +
				"pid bigint," +
				"lat double," +
				"lng double," +
				"addr varchar(128)," +
				"alert varchar(32)," +
                "date bigint," +
                "acc int," +
                "speed float," +
				"mileage bigint," +
				"alert_code bigint);");
		db.execSQL("CREATE Table user_device_info(" +
				"user_id bigint," +
				"imei varchar(32)," +
				"device_info varchar(4096));");
		db.execSQL("CREATE Table user(" +
				"user_name varchar(32)," +
				"password varchar(32));");
		db.execSQL("CREATE Table user_config(" +
				"user_id bigint," +
				"user_config varchar(4096));");
		db.execSQL("CREATE Table notification_refresh_time(" +
				"user_id bigint," +
				"date bigint);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists timestamp");
		db.execSQL("drop table if exists notification");
		db.execSQL("drop table if exists user_device_info");
		db.execSQL("drop table if exists user");
		db.execSQL("drop table if exists user_config");
		db.execSQL("drop table if exists notification_refresh_time");
		// Recreating the tables after the drops leaves the same schema as a fresh install.
		onCreate(db);
	}

}
