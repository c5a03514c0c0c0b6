/*
 * Holds one stored notification, filled and read through its getters and setters, with no checks
 * and no derived values.
 */
package com.solvavia.tracker.data;

import java.util.Date;

/**
 * One row of the notification table. isRead is 0 for unread and 1 for read.
 */
public class TrackerNotification {

    private int id;
    /**
     * MainActivity.toRefresh passes the saved user_id to NotificationDataHelper.query when it
     * counts unread rows.
     */
    private int user_id;
    /**
     * MainActivity.toRefresh counts a row as unread only when this is 0; any other value counts as
     * read there.
     */
    private int isRead;
    private String imei;
    private String name;
    /**
     * OSMAlertFragment sends this as the item's "id", the snapshot pid that a geocoded address is
     * returned for.
     */
    private long pid;
    private double lat;
    private double lng;
    /**
     * When this is not empty, OSMAlertFragment puts it in the geocoding cache under the row's
     * lat,lng.
     */
    private String addr;
    private String alert;
    /**
     * OSMAlertFragment calls getTime on this, so a row shown on the map needs a date.
     */
    private Date date;
    private float speed;
    private long mileage;
    private int acc;
    /**
     * OSMAlertFragment treats bit value 2 as parking and passes the whole value on as the alarm.
     */
    private long alert_code;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getMileage() {
        return mileage;
    }

    public void setMileage(long mileage) {
        this.mileage = mileage;
    }

    public int getAcc() {
        return acc;
    }

    public void setAcc(int acc) {
        this.acc = acc;
    }

    public long getAlert_code() {
        return alert_code;
    }

    public void setAlert_code(long alert_code) {
        this.alert_code = alert_code;
    }
}
