/*
 * Shows one stored notification on an alert map. onCreate reads the "id" extra, loads that
 * notification through NotificationDataHelper and marks it read if it exists, then hands the id to
 * OSMAlertFragment and sets up a custom action bar whose left button closes the screen. The map
 * fragment's control, tracking and review callbacks are accepted but do nothing here.
 */
package com.solvavia.tracker;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.NotificationDataHelper;
import com.solvavia.tracker.data.TrackerNotification;
import com.solvavia.tracker.map.BaseMapFragment;
import com.solvavia.tracker.map.MapViewFragmentInteractionListener;
import com.solvavia.tracker.map.osm.OSMAlertFragment;
import com.solvavia.tracker.view.ControlPanel;

import java.util.List;

public class MessagesActivity extends AppCompatActivity implements MapViewFragmentInteractionListener {

    private ImageView leftImageButton;
    private ActionBar actionBar;
    private TrackerNotification notification;
    private BaseMapFragment mMapFragment;
    private long notificationId;


    public View.OnClickListener myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id==R.id.message_left_id){
                MessagesActivity.this.finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_alerts);
        // Read as an int extra and widened to long; a missing extra gives 0.
        this.notificationId = this.getIntent().getIntExtra("id", 0);

        NotificationDataHelper helper = new NotificationDataHelper(this);

        List<TrackerNotification> notificationResult = helper.queryById(notificationId);
        // An empty result leaves notification null and nothing is marked read, but the map
        // fragment is still created with the same id.
        if (notificationResult.size() > 0) {
            this.notification = notificationResult.get(0);
            helper.setRead(notification.getId());
        }
        this.initMapFragment();
        this.initActionBar();
    }
    private void initMapFragment() {
        // The fragment gets only the id, not the notification loaded in onCreate.
        mMapFragment = OSMAlertFragment.newInstance(this.notificationId);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, mMapFragment).commit();
    }
    private void initActionBar(){
        actionBar =getSupportActionBar();
        View view = getLayoutInflater().inflate(R.layout.messages_bar,null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);
        leftImageButton = findViewById(R.id.message_left_id);
        leftImageButton.setOnClickListener(myOnClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Drops saved fragment state so that recreation does not restore an old fragment next
            // to the one onCreate builds.
            outState.remove("android:support:fragments");
        }
    }

    /**
     * The four interaction callbacks have empty bodies, so panel, tracking and review clicks have
     * no effect on this screen.
     */
    @Override
    public void onAntitheftedClicked(ControlPanel controlPanel) {
    }

    @Override
    public void onRelayClicked(ControlPanel controlPanel) {
    }

    @Override
    public void onTrackingClicked(String imei) {
    }

    @Override
    public void reviewRequest(String imei) {
    }


}
