/*
 * Lists the cached devices with their decoded names and their imeis. The list is rebuilt from a
 * fresh copy of DataCacheManager's objects in every onResume, so it also updates when the user
 * comes back from the details screen or the new-device screen. Both action bar buttons share
 * myOnClickListener, which tells them apart by view id, and a row click passes that row's imei on
 * to the details screen.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.DataCacheManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The account's devices from DataCacheManager. A row opens VehicleDetailsActivity for its imei and
 * the add button opens NewVehicleActivity.
 */
public class VehicleListActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private ImageView leftBackBtn;
    private ImageView rightNewBtn;
    private ListView mListView;
    private VehicleAdapter vehicleAdapter;
    // A copy of the cache, taken in refreshList, so a cache change elsewhere does not alter the
    // rows behind the list's back.
    private List<JSONObject> vehicleList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);
        initActionBar();
        // Must run after setContentView and before the first onResume, because refreshList calls
        // notifyDataSetChanged on vehicleAdapter.
        initListview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cache already holds an edit made by VehicleDetailsActivity and a device added
        // through NewVehicleActivity (its snapshot arrives over the websocket).
        refreshList();
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        View layout = getLayoutInflater().inflate(R.layout.common_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout);

        TextView titleView = (TextView) findViewById(R.id.action_bar_title);
        titleView.setText(R.string.vehicle_settings);

        leftBackBtn = (ImageView) findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(myOnClickListener);

        rightNewBtn = (ImageView) findViewById(R.id.right_img_btn);
        rightNewBtn.setOnClickListener(myOnClickListener);
    }

    private void initListview() {
        mListView = (ListView) findViewById(R.id.vehicle_list);
        vehicleAdapter = new VehicleAdapter();
        mListView.setAdapter(vehicleAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VehicleListActivity.this, VehicleDetailsActivity.class);
                // position indexes vehicleList, the same copy the adapter draws from, so the imei
                // belongs to the tapped row. A device without an imei sends an empty string,
                // because optString returns "" for a missing key.
                intent.putExtra("imei", vehicleList.get(position).optString("imei"));
                startActivity(intent);
            }
        });
    }

    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both bar buttons use this listener; the clicked view's id tells back from add.
            if (view.getId() == R.id.left_img_btn) {
                finish();
            } else if (view.getId() == R.id.right_img_btn) {
                Intent intent = new Intent(VehicleListActivity.this, NewVehicleActivity.class);
                startActivity(intent);
            }
        }
    };

    private void refreshList() {
        // The field is replaced by a new list rather than cleared and refilled. The adapter reads
        // the vehicleList field on every call, so it sees the new rows after notifyDataSetChanged.
        vehicleList = new ArrayList<>(DataCacheManager.instance().getObjects());
        vehicleAdapter.notifyDataSetChanged();
    }

    private class VehicleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return vehicleList.size();
        }

        @Override
        public Object getItem(int position) {
            return vehicleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are only positions, so they change whenever the list is refreshed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolder, so the view lookups run only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(VehicleListActivity.this, R.layout.vehicle_list_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.vehicle_item_name);
                viewHolder.tvImei = (TextView) convertView.findViewById(R.id.vehicle_item_imei);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            JSONObject device = vehicleList.get(position);
            JSONObject config = device.optJSONObject("config");
            // A device without a config object shows an empty name.
            String name = config != null ? config.optString("name") : "";
            try {
                // Names are stored URL-encoded in UTF-8.
                name = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // On this exception the name is shown as stored.
                e.printStackTrace();
            }
            viewHolder.tvName.setText(name);
            viewHolder.tvImei.setText(device.optString("imei"));
            return convertView;
        }

        /**
         * Holds a row's two text views so that getView can refill a recycled row without searching
         * it again.
         */
        class ViewHolder {
            TextView tvName;
            TextView tvImei;
        }
    }
}
