/*
 * Stores one long timestamp per imei in the timestamp table, inserting a row the first time and
 * updating it afterwards. A value of 0 means no timestamp: it is never stored, and getTimeStamp
 * returns it for an unknown imei.
 */
package com.solvavia.tracker.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ImageTimeStampHelper {
	private DBHelper dbHelper;
	public ImageTimeStampHelper(Context context){
		dbHelper = DBHelper.getInstance(context);
	}
	
	public void updateTimeStamp(String imei,Long time){
		// Unboxes time, so a null Long throws NullPointerException here.
		if(0 == time){
			return;
		}
		// A stored 0 cannot occur because 0 is rejected above, so 0 here means no row exists yet
		// and an insert is needed.
		Long currentTime = getTimeStamp(imei);
		if(0 == currentTime){
			add(imei,time);
		}else{
			update(imei,time);
		}
		
	}
	
	private void update(String imei,Long time){
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
		 db.execSQL("update timestamp set timestamp = ? where imei = ?",
		            new Object[]{time,imei});
	}
	
	private void add(String imei,Long time){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("insert into timestamp(imei,timestamp) values(?,?)",
		          new Object[]{imei,time});
	}
	
	/**
	 * Returns the stored value for the imei, or 0 when there is no row; the finally block closes
	 * the cursor on every path.
	 */
	public Long getTimeStamp(String imei){
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("timestamp", new String[]{"imei","timestamp"}, "imei=?", new String[]{imei},null,null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {				
					int column = cursor.getColumnIndex("timestamp");						
					return cursor.getLong(column);
				} else {
					return 0l;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return 0l;
		
	}
}
