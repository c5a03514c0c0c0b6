/*
 * Declares what a map fragment must provide to replay a device's route history: switching and
 * clearing map layers, placing single markers, taking a received history list, and driving
 * playback through its button image, speed and menu actions.
 */
package com.solvavia.tracker.map;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.json.JSONObject;

public abstract class BaseReviewFragment extends Fragment {

    protected static final String CURRENT_DEVICE = "current_device_imei";

    public abstract void switchMapLayer(String layer);

    public abstract int getPlayBtnImg();

    public abstract void setPlayBtn(ImageView playBtn);

    public abstract void clearMapLayer();

    public abstract void placeMarker(JSONObject jsonObject);

    public abstract void historyReceived(List<JSONObject> jsonArray);

    public abstract void requestFinished();

    public abstract void setPlayBackSpeed(double seekBarValue);

    public abstract void onStopMenuClicked();

    public abstract void onPlaybackMenuClicked();

}
