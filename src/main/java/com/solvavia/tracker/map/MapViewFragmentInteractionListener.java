/*
 * Callbacks from the map view to its host, each carrying either a device IMEI or the ControlPanel
 * that was clicked.
 */
package com.solvavia.tracker.map;

import com.solvavia.tracker.view.ControlPanel;

public interface MapViewFragmentInteractionListener {
    void onTrackingClicked(String currentImei);
    void reviewRequest(String currentImei);
    void onAntitheftedClicked(ControlPanel controlPanel);

    void onRelayClicked(ControlPanel controlPanel);
}
