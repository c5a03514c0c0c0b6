/*
 * Holds a response code and a list of GEOData records, with getters and setters only; the list
 * stays null until it is set.
 */
package com.solvavia.tracker.model;

import java.util.ArrayList;

public class GEODic {
    private int code;
    private ArrayList<GEOData> geoData;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ArrayList<GEOData> getGeoData() {
        return geoData;
    }

    public void setGeoData(ArrayList<GEOData> geoData) {
        this.geoData = geoData;
    }
}
