/*
 * Keeps the app's in-memory list of device JSON objects, with lookups by imei and by numeric id,
 * and a per-imei permission table. A new device is appended and indexed in both maps by its list
 * position. A known imei is replaced in place, so positions stay fixed until clear empties
 * everything. Updates are also written to the device info store for the user id kept in default
 * shared preferences, unless there is no context or no user id. Every method locks on the
 * singleton, and getObjects hands out the live list that HomeListAdapter reads.
 */
package com.solvavia.tracker.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DataCacheManager {
	
	/**
	 * Holder idiom: the instance is created on the first call to instance(), and class loading
	 * makes sure that happens once.
	 */
	private static class SingletonHolder {
		public static final DataCacheManager instance = new DataCacheManager();	
	}
	    
    /**
     * A synchronized list, so reads made outside this class's lock, such as the adapter's, still
     * see a consistent list.
     */
    private List<JSONObject> mSnapshots = Collections.synchronizedList(new ArrayList<JSONObject>(32));
    
    /**
     * Maps each imei to its position in mSnapshots. Entries are added only when a device is
     * appended and removed only by clear.
     */
    private ConcurrentHashMap<String, Integer> mImei2Index = new ConcurrentHashMap<String, Integer>(32);
    
    /**
     * The same positions keyed by the device's "id"; replacing an item whose imei is already known
     * does not change this map.
     */
    private ConcurrentHashMap<Integer, Integer> mId2Index = new ConcurrentHashMap<Integer, Integer>(32);
    
    private ConcurrentHashMap<String, Integer> imeiPermission = new ConcurrentHashMap<String, Integer>(32);

    public static DataCacheManager instance() {
        return SingletonHolder.instance;
    }

    public List<JSONObject> getObjects() {
        synchronized (this) {
            // Returns the list itself, not a copy, so callers see later appends and replacements.
            return mSnapshots;                   
        }
    }

    /**
     * 获取所有设备的imei
     */
    public List<String> getImeis() {
        // Builds a new list from the imei index keys; its order follows the map's iteration, not
        // list position.
        synchronized (this) {
            List<String> imeis = new ArrayList<String>();
            for (String imei : mImei2Index.keySet()) {
                imeis.add(imei);
            }
            return imeis;
        }
    }
    public int size() {
        synchronized (this) {
            return mSnapshots.size();                   
        }
    }
    
    /**
     * Returns null instead of throwing for an index outside 0 to size()-1.
     */
    public JSONObject get(int i) {
        synchronized (this) {
            if (i >= 0 && i < mSnapshots.size()) {
                return mSnapshots.get(i);
            } else {
                return null;
            }
        }
    }
    
    public JSONObject getByImei(String imei) {
        synchronized (this) {
        	 Integer i = mImei2Index.get(imei);
             if (i != null) {
                 return mSnapshots.get(i);
             } else {
                 return null;
             }
        }
    }
    
    public JSONObject getById(Integer id) {
        synchronized (this) {
            Integer i = mId2Index.get(id);
            if (i != null) {
                return mSnapshots.get(i);
            } else {
                return null;
            }
        }
    }
    /**
     * 设置device权限分布表
     */
    public void setImeiPermissions(List<JSONObject> permissions){
    	// Replaces the whole table each time. A missing permission falls back to optInt's 0, which
    	// hasPermission treats as no access. A repeated imei keeps its last entry.
    	synchronized (this) {
    		imeiPermission.clear();
    		for(JSONObject object : permissions){
    			 String imei = object.optString("imei");
    			 Integer permission = object.optInt("permission");
    			 imeiPermission.put(imei, permission);
    		}
    	}
    	
    }
    /**
     * 判断是否拥有权限
     */
    public boolean hasPermission(String imei){
    	synchronized (this) {
    		// Only the permission values 1 and 2 grant access; an unknown imei or any other value
    		// returns false.
    		if(imeiPermission.containsKey(imei)){
    			int permission = imeiPermission.get(imei);
    			if(permission==1 || permission == 2)
    				 return true;
    		}
    		return false;
    	}
    	
    }
    /**
     * Each device needs a string "imei" and an int "id". A device missing either throws, which
     * stops the loop: devices already handled stay in memory, but the database write is skipped
     * for the whole batch.
     */
    public void updateAll(final Context context,List<JSONObject> devices) {
        synchronized (this) {
        	try {
        		HashMap<String, JSONObject> hashDevices = new HashMap<>();
        		for (JSONObject item : devices) {
        			String imei = item.getString("imei");
        			Integer id = item.getInt("id");
                    Integer i = mImei2Index.get(imei);
                    if (i != null) {
                        mSnapshots.set(i, item);                   
                    } else{
                        mSnapshots.add(item);
                        // The new item's index is the last slot; for example, the fourth device
                        // appended gets index 3 in both maps.
                        i = mSnapshots.size() - 1;
                        mImei2Index.put(imei, i);
                        mId2Index.put(id, i);
                    }
                    // Keyed by imei, so a batch that repeats an imei writes only its last object
                    // to the store; in memory, the later copy replaces the earlier one in place.
                    hashDevices.put(imei,item);
				}
        		addAllToDatabase(context,hashDevices);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    private UserDeviceInfoHelper userDeviceInfoHelper;
    /**
     * Creates the helper lazily from the first non-null context. Returns without writing when the
     * context is null or the stored user id is 0, the default when none is saved.
     */
    private void addAllToDatabase(Context context,HashMap<String, JSONObject> hashDevices){
    	if (context == null) {
    		return;
    	}
    	if(userDeviceInfoHelper == null){
    		userDeviceInfoHelper = new UserDeviceInfoHelper(context);
    	}
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	Integer userId = preferences.getInt("user_id", 0);
    	if(userId == 0){
    		return;
    	}
 
    	userDeviceInfoHelper.updateDeviceInfos(userId,hashDevices);
     
    }
    
    /**
     * Single-device form of updateAll. A missing "imei" or "id" is caught before any change, so
     * the cache stays as it was.
     */
    public void set(JSONObject item,Context context) {
        synchronized (this) {
        	try {
        		String imei = item.getString("imei");
        		Integer id = item.getInt("id");
        		Integer i = mImei2Index.get(imei);
        		if (i != null) {
        			mSnapshots.set(i, item);
        		} else {
        			mSnapshots.add(item);
        			i = mSnapshots.size() - 1;
        			mImei2Index.put(imei, i);
        			mId2Index.put(id, i);
        		}
        		addToDatabase(context, imei,item);
        	} catch (Exception e) {
        		e.printStackTrace();
			}
        }
    }
    private void addToDatabase(Context context,String imei,JSONObject result){
       if (context == null) {
    		return;
    	}
    	if(userDeviceInfoHelper == null){
    		userDeviceInfoHelper = new UserDeviceInfoHelper(context);
    	}
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    	Integer userId = preferences.getInt("user_id", 0);
    	if(userId == 0){
    		return;
    	}
 
    	userDeviceInfoHelper.updateDeviceInfo(userId,imei,result);
    }
    /**
     * Always empties the in-memory cache. The stored device info for the current user is deleted
     * only when clearDeviceInfo is true and there is both a context and a non-zero user id.
     */
    public void clear(Context context,boolean clearDeviceInfo) {
        synchronized (this) {
        	mId2Index.clear();
            mImei2Index.clear();
            mSnapshots.clear();
            if (context == null) {
        		return;
        	}
        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        	int userId = preferences.getInt("user_id", 0);
        	if(userId == 0){
        		return;
        	}
        	if(clearDeviceInfo){
        		if(userDeviceInfoHelper == null){
            		userDeviceInfoHelper = new UserDeviceInfoHelper(context);
            	}      	
            	userDeviceInfoHelper.deleteDeviceByUserId(userId);
        	}
        }
    }
}
