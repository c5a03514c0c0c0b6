/*
 * Lets the user tick devices from the IMEIs passed in as "imeis" and returns the ticked ones to
 * the caller. Each IMEI is looked up in DataCacheManager for its config name, which is URL-decoded
 * to make the row label. Rows start unchecked, and checkbox changes write into the shared
 * deviceList. Submit sends back the checked IMEIs under "imeis" with result code 8; back finishes
 * without setting a result.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.DataCacheManager;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class AlarmStrategyAddNewDeviceActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private ImageView leftBackBtn;
    private ImageView rightNewBtn;
    private Button submitBtn;

    /**
     * Same order as the incoming IMEIs, so a row position is also an index into this list.
     */
    private ArrayList<DeviceItem> deviceList = new ArrayList<>();
    private ListView listView;
    private ArrayList<String> imeiList;
    private StrategyDeviceAdapter strategyDeviceAdapter;

    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.left_img_btn) {
                finish();
            } else if (view.getId() == R.id.submit_base_button) {
                ArrayList<String> resultIMEIs = new ArrayList<String>();
                for (DeviceItem item : deviceList) {
                    if (item.isCheck) {
                        resultIMEIs.add(item.imei);
                    }
                }
                // Reuses the launching intent, so its other extras go back with the result and
                // "imeis" is replaced by the checked subset.
                Intent intent = getIntent();
                intent.putStringArrayListExtra("imeis", resultIMEIs);
                // The caller tells this result apart by the code 8.
                setResult(8, intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_strategy_add_new_device);
        submitBtn = findViewById(R.id.submit_base_button);
        submitBtn.setOnClickListener(myOnClickListener);

        Intent intent = getIntent();
        imeiList = intent.getStringArrayListExtra("imeis");

        if (imeiList != null) {
            for (String imei : imeiList) {
                JSONObject dev = DataCacheManager.instance().getByImei(imei);
                JSONObject deviceConfig = dev.optJSONObject("config");
                DeviceItem item = new DeviceItem();
                item.imei = imei;
                // The stored name is URL-encoded; for example, "My%20Car" or "My+Car" decodes to
                // "My Car". The one-argument decode uses the platform default charset.
                item.name = URLDecoder.decode(deviceConfig.optString("name"));
                deviceList.add(item);
            }
        }


        listView = (ListView) findViewById(R.id.device_name_list);
        strategyDeviceAdapter = new StrategyDeviceAdapter();
        listView.setAdapter(strategyDeviceAdapter);
        initActionBar();
    }

    private void initActionBar() {
        //set actionBar
        actionBar = getSupportActionBar();
        View mActionBarView = getLayoutInflater().inflate(R.layout.common_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mActionBarView);
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setText(getResources().getString(R.string.str_strategy_device_manage));
        leftBackBtn = (ImageView) findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(myOnClickListener);
        rightNewBtn = (ImageView) findViewById(R.id.right_img_btn);
        // This screen has no add action, so the right button is hidden.
        rightNewBtn.setVisibility(View.GONE);
    }

    class DeviceItem {
        public String imei;
        public String name;
        public boolean isCheck;
    }

    private class StrategyDeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row stores its checkbox as the row's tag, and a recycled row gets it back from
            // that tag. The checkbox's own tag then holds the row position.
            CheckBox deviceCheckBox;
            if (convertView == null) {
                convertView = View.inflate(AlarmStrategyAddNewDeviceActivity.this,
                        R.layout.simple_list_checkbox_item, null);
                deviceCheckBox = (CheckBox) convertView.findViewById(R.id.simple_checkbox_item);
                convertView.setTag(deviceCheckBox);
            }
            deviceCheckBox = (CheckBox) convertView.getTag();
            DeviceItem deviceItem = (DeviceItem) getItem(position);
            deviceCheckBox.setText(deviceItem.name);
            deviceCheckBox.setTag(position);
            // The old listener is removed first, so restoring a recycled row's state does not fire
            // it and overwrite another item's isCheck.
            deviceCheckBox.setOnCheckedChangeListener(null);
            deviceCheckBox.setChecked(deviceItem.isCheck);
            deviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reads the position from the tag set in this binding, which always matches
                    // the item the row now shows.
                    int index = (int) buttonView.getTag();
                    deviceList.get(index).isCheck = isChecked;
                    // Any toggle enables submit, even clearing every box; submit then returns an
                    // empty list.
                    submitBtn.setEnabled(true);
                    submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
                }
            });
            return convertView;
        }
    }
}
