/*
 * Lets the user see and edit which devices, by IMEI, belong to one alarm strategy, then sends the
 * edited list to the server. onCreate reads this strategy and the full set of strategies from the
 * launching intent. initValue fills imeiList with this strategy's devices, and noInImeiList with
 * cached IMEIs that no strategy holds yet. The list shows imeiList through a swipe adapter whose
 * delete moves an IMEI back to noInImeiList; the add button opens a picker with noInImeiList, and
 * onActivityResult moves the picked IMEIs the other way. Every edit enables the submit button, and
 * a successful submit disables it again.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.solvavia.tracker.data.DataCacheManager;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmStrategyDeviceActivity extends AppCompatActivity {

    private Button submitBtn;
    private ImageView leftBackBtn,rightNewBtn;
    private ActionBar actionBar;
    private ListView listView;
    /**
     * Devices of the strategy being edited, in display order; the adapter reads this list
     * directly, so a row position is an index here.
     */
    private ArrayList<String> imeiList=new ArrayList<>();
    /**
     * Cached IMEIs held by no strategy, offered by the add screen; each add or delete moves an
     * IMEI between this list and imeiList.
     */
    private ArrayList<String> noInImeiList = new ArrayList<>();
    private StrategyDeviceAdapter strategyDeviceAdapter;
    /**
     * strategyName comes from the strategy's "sname" and names the strategy both in the title and
     * in the update call; allStrategyStr is the JSON array of every strategy.
     */
    private String strategyName,allStrategyStr;
    private int curIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_strategy_device);

        submitBtn = (Button)findViewById(R.id.submit_base_button);
        submitBtn.setOnClickListener(myOnClickListener);


        String strategy = getIntent().getStringExtra("strategy");
        allStrategyStr=getIntent().getStringExtra("allStrategy");
        curIndex = getIntent().getIntExtra("index",-1);
        // Without a strategy extra both lists stay empty and strategyName stays null.
        if(strategy!=null){
            initValue(strategy);
        }
        // The adapter must exist before a delete or onActivityResult can notify it.
        initListview();

        initActionBar();

    }

    /**
     * Parses the strategy JSON into imeiList, then works out which cached devices are still free
     * to add.
     */
    private void initValue(String strategy){
        try {
            JSONObject jsonObject = new JSONObject(strategy);
            JSONArray jsonArray = jsonObject.optJSONArray("devices");
            strategyName= jsonObject.optString("sname");
            if(jsonArray!=null){
                for(int i=0;i<jsonArray.length();i++){
                    String imei = jsonArray.getString(i);
                    imeiList.add(imei);
                }
            }
            // Every IMEI of every strategy, this one included, goes into one flat list, so a
            // device already in any strategy is never offered for adding.
            JSONArray allStrategies=new JSONArray(allStrategyStr);
            ArrayList<String> list=new ArrayList<>();
            for(int i=0;i<allStrategies.length();i++){
                JSONArray strategyDevices=allStrategies.getJSONObject(i).optJSONArray("devices");
                if(strategyDevices!=null){
                    for(int j=0;j<strategyDevices.length();j++){
                        String imei = strategyDevices.getString(j);
                        list.add(imei);
                    }
                }

            }

            // Devices not yet assigned can be offered for adding
            for(String imei:DataCacheManager.instance().getImeis()){
                if(!list.contains(imei)){
                    noInImeiList.add(imei);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initActionBar(){
        actionBar=getSupportActionBar();
        View view = getLayoutInflater().inflate(R.layout.common_action_bar,null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(view);
        // The title view can be found from the activity because setCustomView has just placed the
        // inflated bar in the window's view hierarchy.
        TextView textView = (TextView) findViewById(R.id.action_bar_title);
        // The title is the manage text, a dash and the strategy name, for example "<manage
        // text>-Fleet A".
        textView.setText(getResources().getString(R.string.str_strategy_device_manage)+"-"+strategyName);

        leftBackBtn = (ImageView) findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(myOnClickListener);
        rightNewBtn = (ImageView)findViewById(R.id.right_img_btn);
        rightNewBtn.setOnClickListener(myOnClickListener);
    }

    /**
     * Shared by the back button, the add button and the submit button, and dispatches on the
     * clicked view's id.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.left_img_btn){
                AlarmStrategyDeviceActivity.this.finish();
            }else if(v.getId() ==R.id.right_img_btn){
                Intent intent = new Intent(AlarmStrategyDeviceActivity.this,AlarmStrategyAddNewDeviceActivity.class);
                // The picker only receives devices that no strategy holds.
                intent.putStringArrayListExtra("imeis",noInImeiList);
                // Request code 9 is the one onActivityResult checks for.
                startActivityForResult(intent,9);
            }else  if(v.getId() == R.id.submit_base_button){
                submit();
            }
        }
    };

    private void submit(){
        // When the demo-account check returns true, nothing is sent.
        if(Utils.checkIsDemoAccount(AlarmStrategyDeviceActivity.this)){
            return;
        }

        // ArrayList.toString gives the bracketed form, so IMEIs 111 and 222 are sent as "[111,
        // 222]".
        final String value = imeiList.toString();
        OpenAPI.instance().updateAlarmStrategyDevice(strategyName, value, new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode code, String response) {
                if (code == OpenAPI.Callback.StatusCode.OK){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing "code" reads as -1 and counts as failure; only 0 is success.
                        int codeStatus = jsonObject.optInt("code",-1);
                        if(codeStatus==0){

                            // The disabled button marks the list as saved until the next add or
                            // delete enables it again.
                            submitBtn.setEnabled(false);
                            submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));

                            Toast.makeText(AlarmStrategyDeviceActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();;
                        }else{
                            Toast.makeText(AlarmStrategyDeviceActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{

                    // Re-login and retry once
                    OpenAPI.instance().login(AlarmStrategyDeviceActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode code, String response) {
                            if (code == OpenAPI.Callback.StatusCode.OK) {
                                // The retry sends the same value captured before the first call,
                                // so edits made in between are not included.
                                OpenAPI.instance().updateAlarmStrategyDevice(strategyName, value, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode code, String response) {
                                        if (code == OpenAPI.Callback.StatusCode.OK){
                                            try {
                                                JSONObject jsonObject = new JSONObject(response);
                                                int codeStatus = jsonObject.optInt("code",-1);
                                                if(codeStatus==0){
                                                    Toast.makeText(AlarmStrategyDeviceActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();;
                                                    submitBtn.setEnabled(false);
                                                    submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                                                }else{
                                                    Toast.makeText(AlarmStrategyDeviceActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();;
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }else{
                                            // A second transport failure ends the attempt with no
                                            // further login.
                                            Toast.makeText(AlarmStrategyDeviceActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();;
                                        }
                                    }
                                });
                            }else {
                                // If the login itself fails, the update is not retried.
                                Toast.makeText(AlarmStrategyDeviceActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();;
                            }
                        }
                    });
                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 8 for request 9 carries picked IMEIs; any other result leaves both
        // lists as they were.
        if(requestCode == 9
                && resultCode == 8){
            ArrayList<String> imeis=data.getStringArrayListExtra("imeis");
            if(imeis!=null){
                // Each picked IMEI is appended to the strategy and taken out of the candidates.
                for(String imei:imeis){
                    imeiList.add(imei);
                    noInImeiList.remove(imei);
                }
                listView.setAdapter(strategyDeviceAdapter);
                strategyDeviceAdapter.notifyDataSetChanged();
                // Adding devices makes the list unsaved, so submit becomes available.
                submitBtn.setEnabled(true);
                submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
            }
        }
    }

    private void initListview() {
        listView = (ListView)findViewById(R.id.device_name_list);
        strategyDeviceAdapter=new StrategyDeviceAdapter();
        listView.setAdapter(strategyDeviceAdapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

    }

    /**
     * Moves the IMEI at a row from the strategy back to the candidates, so the add screen can
     * offer it again, and marks the list unsaved. Example: with [111, 222], position 0 leaves
     * [222] and adds 111 to noInImeiList.
     */
    private void removeStrategyDevice(int position) {
        String imei = imeiList.remove(position);
        noInImeiList.add(imei);
        submitBtn.setEnabled(true);
        submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
        strategyDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * Swipe-to-delete rows over imeiList; count and items come straight from that list, so any
     * change to it needs a notify.
     */
    private class StrategyDeviceAdapter extends BaseSwipeAdapter{

        @Override
        public int getCount() {
            return imeiList.size();
        }

        @Override
        public Object getItem(int position) {
            return imeiList.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // The swipe library looks up the swipe layout inside each row by this id.
            return R.id.swipeStrategyDeviceContent;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // This only inflates the row; fillValues binds the data, also when the library reuses
            // the view.
            return View.inflate(AlarmStrategyDeviceActivity.this, R.layout.simple_list_item, null);
        }

        /**
         * Closes every open swipe row so that no delete button stays revealed after the rows
         * shift.
         */
        private void colseMenu() {
            this.closeAllItems();
        }

        @Override
        public void fillValues(final int position, View convertView) {
            TextView t = (TextView) convertView.findViewById(R.id.simple_item_text);
            ImageView ivDelete = (ImageView) convertView.findViewById(R.id.tv_swipe_delete);

            String imei = (String)getItem(position);
            // The device cache supplies the display name for this IMEI.
            JSONObject jobj = DataCacheManager.instance().getByImei(imei);
            // Rows whose IMEI is not in the device cache show no name.
            t.setText("");
            if(jobj!=null){
                JSONObject config=jobj.optJSONObject("config");
                String name = config.optString("name");
                // Stored names are URL-encoded; for example, "My%20Car" is shown as "My Car".
                t.setText(URLDecoder.decode(name));
            }

            // The listener captures the position bound now; after a delete, the notify rebinds the
            // rows, so each listener gets its new position.
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeStrategyDevice(position);
                    colseMenu();
                }
            });

        }
    }
}
