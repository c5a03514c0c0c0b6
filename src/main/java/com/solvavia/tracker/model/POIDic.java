/*
 * Holds a response code, a message and a list of PoiPoint records, with getters and setters only;
 * nothing is parsed or checked here, and the list stays null until it is set.
 */
package com.solvavia.tracker.model;

import java.util.List;

public class POIDic {
    private int code;
    private List<PoiPoint> poiData;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<PoiPoint> getPoiData() {
        return poiData;
    }

    public void setPoiData(List<PoiPoint> poiData) {
        this.poiData = poiData;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
