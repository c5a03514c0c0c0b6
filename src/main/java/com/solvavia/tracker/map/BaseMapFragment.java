/*
 * Declares the calls a map host makes on its map, so the host can drive any subclass the same way.
 * A subclass that ignores a call, as OSMAlertFragment does, leaves that method empty.
 */
package com.solvavia.tracker.map;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * Base for map fragments that show live devices; the host forwards snapshots, selection, control
 * panel icons and map layer changes through these methods.
 */
public abstract class BaseMapFragment extends Fragment {

    public abstract void newSnapshotReceived(JSONObject data);

    public abstract void trackingReceived(JSONObject data);

    public abstract void selectOverlay(String imei);

    public abstract void setControlPanelBtnStatus(int armImg, int mobilizeImg);

    public abstract void switchMapLayer(String mapTypeKey);

}
