/*
 * Empties three ZoomButtonsController calls under Robolectric so a map view can switch its
 * built-in zoom buttons in tests, while every other controller method keeps the inherited shadow's
 * behaviour.
 */
package com.solvavia.tracker;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ZoomButtonsController shadow skips the constructor, so the zoom buttons the
 * osmdroid MapView switches on and off (setBuiltInZoomControls) do not exist; these calls become
 * no-ops in tests that show a map (robolectric.properties names this shadow for every test).
 */
@Implements(ZoomButtonsController.class)
public class ShadowMapZoomButtons extends ShadowZoomButtonsController {

    /**
     * These three calls return at once and leave the controller untouched, because no buttons were
     * ever built for them to enable or show.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
