/*
 * Shows the user's alarm strategies from OpenAPI in a swipeable list and lets the user pick and
 * upload a default, open a strategy for editing, edit its devices, or delete it after confirming.
 * getStrategyInfo fills the shared fields strategyList and defaultStrategy. StrategyAdapter reads
 * both to draw rows, and radio taps change defaultStrategy. setDefaultUserStrategy writes the
 * choice back into strategyList before uploading it. Every server call follows one pattern: a
 * non-OK status triggers a login and then one retry of the same request. The list is fetched again
 * in onResume, so edits made on the detail screens show up after returning.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.solvavia.tracker.data.OpenAPI;
import com.solvavia.tracker.view.ProgressHUD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmStrategyActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private ImageView leftBackBtn;
    private ImageView rightNewBtn;
    /**
     * Non-null only while a progress HUD is on screen; showProgressHUD keeps at most one at a
     * time.
     */
    private ProgressHUD mProgressHUD;

    private ListView mListView;
    private StrategyAdapter strategyAdapter;
    /**
     * Null until a reply carries "alarm-policies", and replaced as a whole on each successful
     * fetch. setDefaultUserStrategy changes its objects in place, and the adapter, the item-click
     * handler and editStrategyDevice index into it by row position.
     */
    private JSONArray strategyList;
    private Button submitBtn;
    /**
     * Name of the strategy currently chosen as default. It comes from the server's "defaultName"
     * on fetch or from a radio tap, and it is compared against each entry's "sname"; while it is
     * null, no row is checked.
     */
    private String defaultStrategy;



    /**
     * Shared by the action-bar back and add buttons and the submit button. It dispatches on view
     * id, so only the matching branch runs.
     */
    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.left_img_btn) {
                finish();
            }
            if (view.getId() == R.id.right_img_btn) {
                // Opens the detail screen with no extras, unlike a row tap, which passes the
                // chosen strategy.
                Intent intent = new Intent(AlarmStrategyActivity.this, AlarmStrategyDetailActivity.class);
                startActivity(intent);
            }
            if (view.getId() == R.id.default_strategy_sumbit_btn) {
                setDefaultUserStrategy();
            }
        }
    };

    private AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Sends the tapped strategy, the whole list and its index as strings and an int. If
            // the lookup throws, the screen still opens, but with no extras.
            Intent intent = new Intent(AlarmStrategyActivity.this, AlarmStrategyDetailActivity.class);
            try {
                JSONObject strategy = (JSONObject) strategyList.get(position);
                if(strategy != null){
                    intent.putExtra("strategy", strategy.toString());
                    intent.putExtra("allStrategy", strategyList.toString());
                    intent.putExtra("index", position);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_strategy);

        // The adapter is attached before any data arrives; getCount reports 0 while strategyList
        // is null, so the list starts out empty.
        initListview();
        initActionBar();
        getStrategyInfo();
        submitBtn = (Button) findViewById(R.id.default_strategy_sumbit_btn);
        submitBtn.setOnClickListener(myOnClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first launch too, so two fetches start then. showProgressHUD
        // keeps a single HUD, and the first reply that clears it removes it.
        getStrategyInfo();
    }

    private void initActionBar(){
        actionBar = getSupportActionBar();
        // The custom view is attached to the window, so the findViewById calls below can reach the
        // title and buttons inside it.
        View mActionBarView = getLayoutInflater().inflate(R.layout.common_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mActionBarView);
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setText(R.string.str_strategy_activity_title);
        leftBackBtn = (ImageView) findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(myOnClickListener);

        rightNewBtn = (ImageView) findViewById(R.id.right_img_btn);
        rightNewBtn.setOnClickListener(myOnClickListener);
    }

    private void initListview(){
        mListView = findViewById(R.id.strategy_list);
        strategyAdapter = new StrategyAdapter();
        mListView.setAdapter(strategyAdapter);
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.setOnItemClickListener(mOnListItemClickListener);
    }

    /**
     * Same extras as a row tap, but it targets the device screen. It is reached from a row's swipe
     * edit button.
     */
    private void editStrategyDevice(int position){
        Intent intent = new Intent(AlarmStrategyActivity.this, AlarmStrategyDeviceActivity.class);
        try {
            JSONObject strategy = (JSONObject) strategyList.get(position);
            if(strategy != null){
                intent.putExtra("strategy", strategy.toString());
                intent.putExtra("allStrategy", strategyList.toString());
                intent.putExtra("index", position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }

    /**
     * Deletes only after the user confirms. The actual removal and reload happen in
     * delUserStrategy once the server replies.
     */
    private void removeStrategy(final  int position){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.str_delete_strategy_warning);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item is read when OK is pressed, so it is the row at that position in the
                // list as it is then. getItem returns null if the list is gone or the index is out
                // of range, and in that case nothing is sent.
                JSONObject msg = (JSONObject)strategyAdapter.getItem(position);
                if(msg != null){
                    try {
                        String sName = msg.getString("sname");
                        delUserStrategy(sName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs right away, before the delete reply; the refreshed list arrives later
                    // through getStrategyInfo.
                    strategyAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * true creates a HUD only if none is showing. false dismisses it and clears the field, so the
     * next true builds a new one.
     */
    private void showProgressHUD(boolean flag){
        if(flag){
            if (mProgressHUD == null) {
                mProgressHUD = ProgressHUD.show(this,"",
                        true,false, null);
            }
        } else {
            if(mProgressHUD != null){
                mProgressHUD.dismiss();
            }
            mProgressHUD = null;
        }
    }

    /**
     * Marks exactly the entries whose "sname" equals defaultStrategy with is_default true and all
     * others false, then uploads the whole list. If no name matches, every entry goes up as false.
     * Without a list (a reply that lacked it) there is nothing to upload.
     */
    public void setDefaultUserStrategy() {
        if (strategyList == null) return;
        try {
            // If an entry throws partway through, the entries before it keep their new flags and
            // the upload below still goes ahead.
            for (int i = 0; i < strategyList.length(); i++) {
                JSONObject singlestrategy = strategyList.getJSONObject(i);
                String sName = singlestrategy.optString("sname");

                if(sName.equals(defaultStrategy)){
                    singlestrategy.put("is_default", true);
                }else {
                    singlestrategy.put("is_default", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showProgressHUD(true);
        // Uploads the entire list, not just the changed default. Any non-OK status is handled as a
        // lost session in the else branch.
        OpenAPI.instance().updateAlarmStrategy(strategyList.toString(), new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode status, String response) {
                if (status == StatusCode.OK) {
                    showProgressHUD(false);
                    try {
                        JSONObject object = new JSONObject(response);
                        // A reply without "code" falls back to -1 and is reported as a failure,
                        // the same as any non-zero code.
                        int errorCode = object.optInt("code", -1);
                        switch (errorCode) {
                            case 0:
                                Toast.makeText(AlarmStrategyActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                // Greyed out until the next radio tap in fillValues enables it
                                // again, which stops a repeat upload of the same choice.
                                submitBtn.setEnabled(false);
                                submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                                break;
                            default:
                                Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Logs in and sends the same serialised list once more. A second failure only
                    // shows an error, so there is no retry loop.
                    OpenAPI.instance().login(AlarmStrategyActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode status, String response) {
                            if (status == StatusCode.OK) {
                                OpenAPI.instance().updateAlarmStrategy(strategyList.toString(), new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode status, String response) {
                                        // Dismissed before the status check, so every outcome of
                                        // the retry clears the HUD.
                                        showProgressHUD(false);
                                        if (status == StatusCode.OK) {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                int errorCode = object.optInt("code", -1);
                                                switch (errorCode) {
                                                    case 0:
                                                        Toast.makeText(AlarmStrategyActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                        submitBtn.setEnabled(false);
                                                        submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                                                        break;
                                                    default:
                                                        Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                                        break;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // Login failed, so the HUD is cleared here because no retry will
                                // clear it.
                                showProgressHUD(false);
                                Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Deletes the strategy by its name. On code 0 it reloads the list, which shows the HUD again
     * right after this reply cleared it.
     */
    public void delUserStrategy(final String strateryName) {
        showProgressHUD(true);
        OpenAPI.instance().deleteAlarmStrategy(strateryName, new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode status, String response) {
                if (status == StatusCode.OK) {
                    showProgressHUD(false);
                    try {
                        JSONObject object = new JSONObject(response);
                        int errorCode = object.optInt("code", -1);
                        switch (errorCode) {
                            case 0:
                                // Reloading, rather than removing the row locally, keeps
                                // strategyList and defaultStrategy as the server now has them.
                                getStrategyInfo();
                                Toast.makeText(AlarmStrategyActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    OpenAPI.instance().login(AlarmStrategyActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode status, String response) {
                            if (status == StatusCode.OK) {
                                OpenAPI.instance().deleteAlarmStrategy(strateryName, new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode status, String response) {
                                        showProgressHUD(false);
                                        if (status == StatusCode.OK) {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                int errorCode = object.optInt("code", -1);
                                                switch (errorCode) {
                                                    case 0:
                                                        getStrategyInfo();
                                                        Toast.makeText(AlarmStrategyActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                                                        break;
                                                    default:
                                                        Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                                        break;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                showProgressHUD(false);
                                Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Expects {"code":0,"alarm-policies":{"defaultName":...,"strategys":[...]}}. If
     * "alarm-policies" is missing, both fields are left as they were.
     */
    public void getStrategyInfo() {
        showProgressHUD(true);
        OpenAPI.instance().getAlarmStrategy(new OpenAPI.Callback() {
            @Override
            public void callback(StatusCode status, String response) {
                if (status == StatusCode.OK) {
                    showProgressHUD(false);
                    try {
                        JSONObject object = new JSONObject(response);
                        int errorCode = object.optInt("code", -1);
                        switch (errorCode) {
                            case 0:
                                JSONObject policies = object.optJSONObject("alarm-policies");
                                if(policies != null){
                                    defaultStrategy = policies.optString("defaultName");
                                    // optJSONArray returns null if "strategys" is absent.
                                    // strategyList then becomes null, the adapter shows no rows,
                                    // and setDefaultUserStrategy returns early.
                                    strategyList = policies.optJSONArray("strategys");
                                    // Re-attaching the adapter and notifying rebinds every row, so
                                    // each radio is checked against the new defaultStrategy.
                                    mListView.setAdapter(strategyAdapter);
                                    strategyAdapter.notifyDataSetChanged();
                                }
                                break;
                            default:
                                Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    OpenAPI.instance().login(AlarmStrategyActivity.this, new OpenAPI.Callback() {
                        @Override
                        public void callback(StatusCode status, String response) {
                            if (status == StatusCode.OK) {
                                // The retry parses exactly as the first attempt does; a failure
                                // after re-login only shows an error.
                                OpenAPI.instance().getAlarmStrategy(new OpenAPI.Callback() {
                                    @Override
                                    public void callback(StatusCode status, String response) {
                                        showProgressHUD(false);
                                        if (status == StatusCode.OK) {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                int errorCode = object.optInt("code", -1);
                                                switch (errorCode) {
                                                    case 0:
                                                        JSONObject policies = object.optJSONObject("alarm-policies");
                                                        if(policies != null){
                                                            defaultStrategy = policies.optString("defaultName");
                                                            strategyList = policies.optJSONArray("strategys");
                                                            mListView.setAdapter(strategyAdapter);
                                                            strategyAdapter.notifyDataSetChanged();
                                                        }
                                                        break;
                                                    default:
                                                        Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                                        break;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                showProgressHUD(false);
                                Toast.makeText(AlarmStrategyActivity.this, R.string.error_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The swipe library calls generateView to build a row and fillValues to bind it, finding the
     * swipe layout by getSwipeLayoutResourceId; all data is read from the outer strategyList.
     */
    private class StrategyAdapter extends BaseSwipeAdapter {

        @Override
        public int getCount() {
            int count = 0;
            if (null != strategyList) {
                count = strategyList.length();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object object = null;
            try {
                if (strategyList != null) {
                    object = strategyList.get(position);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            return View.inflate(AlarmStrategyActivity.this, R.layout.strategy_item, null);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipeStrategyContent;
        }

        /**
         * Closes every open swipe row after an edit or delete tap, so none stays slid open.
         */
        private void colseMenu(){
            closeAllItems();
        }

        @Override
        public void fillValues(final int position, View convertView) {
            final RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.strategy_radio);
            TextView titleText = (TextView) convertView.findViewById(R.id.strategy_item_text);
            ImageView btnEdit = (ImageView) convertView.findViewById(R.id.tv_swipe_edit);
            ImageView btnDel = (ImageView) convertView.findViewById(R.id.tv_swipe_delete);

            // Radios sit in separate rows and form no group, so a tap stores the row's name from
            // its tag, enables submit, and rebinds all rows. That leaves only the row matching
            // defaultStrategy checked.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defaultStrategy = (String)radioButton.getTag();
                    submitBtn.setEnabled(true);
                    submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
                    mListView.setAdapter(strategyAdapter);
                    strategyAdapter.notifyDataSetChanged();
                }
            });
            JSONObject strategy = (JSONObject) getItem(position);
            try {
                String sName = strategy.getString("sname");
                titleText.setText(sName);
                // The tag carries the name to the radio listener above, which is shared code and
                // does not capture sName.
                radioButton.setTag(sName);
                if(sName.equals(defaultStrategy)){
                    radioButton.setChecked(true);
                }else{
                    radioButton.setChecked(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // position is captured per binding; rows are rebound on every refresh, so the listener
            // refers to the row's current index.
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editStrategyDevice(position);
                    colseMenu();
                }
            });

            btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeStrategy(position);
                    colseMenu();
                }
            });
        }


    }



}
