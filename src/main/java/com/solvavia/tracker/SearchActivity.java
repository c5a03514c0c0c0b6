/*
 * Lets the user find a tracked device by typing part of its name or imei, and returns the tapped
 * device's imei to the activity that started it. Each text change re-runs SearchAdapter.filter
 * over DataCacheManager's cached devices and refreshes the list. The list stays empty until
 * something is typed. A tap puts the imei into the result with Constants.SearchCode and finishes,
 * which ReviewSelectActivity's onActivityResult relies on.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.data.DataCacheManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    private ActionBar action_bar;

    private EditText  editFilter;
    private ImageView closeBtn;

    ListView      searchDropview;
    SearchAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The adapter is created here, before initActionBar attaches the text watcher that calls
        // it.
        initList();
        initActionBar();
    }

    private void initList() {
        searchDropview = (ListView) findViewById(R.id.search_drop_down_list);
        searchAdapter = new SearchAdapter();
        searchDropview.setAdapter(searchAdapter);
        searchDropview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject obj = (JSONObject) searchAdapter.getItem(position);
                String imei = obj.optString("imei");
                Intent intent = getIntent();
                intent.putExtra("imei", imei);
                // Constants.SearchCode is the result code the caller checks; the imei rides on the
                // launching intent, now carrying the new extra.
                setResult(Constants.SearchCode, intent);
                finish();
            }
        });
    }

    private void initActionBar() {
        action_bar = getSupportActionBar();
        View mCustomView = getLayoutInflater().inflate(R.layout.activity_search_bar, null);

        action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        action_bar.setDisplayShowCustomEnabled(true);
        action_bar.setCustomView(mCustomView);

        editFilter = (EditText) findViewById(R.id.edit_search_filter);
        editFilter.addTextChangedListener(filterChangeListener);

        closeBtn = (ImageView) findViewById(R.id.img_search_close);
        closeBtn.setOnClickListener(closeBtnClick);
    }

    private View.OnClickListener closeBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A first tap with text present only clears the filter, which also empties the list; a
            // second tap closes the screen.
            if (editFilter.getText().toString().length() > 0) {
                editFilter.setText("");
            } else {
                finish();
            }
        }
    };

    private TextWatcher filterChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole current text from the field, and rebuilds and redraws the list on
            // every keystroke.
            String filterText = editFilter.getText().toString();
            searchAdapter.filter(filterText);
            searchAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private class SearchAdapter extends BaseAdapter {
        private List<JSONObject> currentList;

        public SearchAdapter() {
            currentList = new ArrayList<JSONObject>();
        }

        /**
         * Rebuilds currentList from scratch on each call, so it never holds stale or repeated
         * matches from earlier filters.
         */
        public void filter(String filter) {

            currentList.clear();
            // An empty filter leaves the list empty rather than showing every device.
            if (filter.length() <= 0) {
                return;
            }
            List<JSONObject> allList = DataCacheManager.instance().getObjects();
            Integer id;
            String  name;
            String imei;
            for (JSONObject obj : allList) {
                // A missing "id" reads as 0, and such devices are never listed.
                id = obj.optInt("id", 0);
                JSONObject config = obj.optJSONObject("config");
                name = null;
                try {
                    name = URLDecoder.decode(config.optString("name"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                imei = obj.optString("imei");
                // A device is listed only with a positive id, a non-empty decoded name and a
                // non-empty imei.
                if (id > 0 && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(imei)) {
                    // The name matches case-insensitively as a substring; the imei is searched for
                    // the lower-cased filter. For example, "CAR" matches the name "my car", and
                    // "123" matches any imei containing 123.
                    if (TextUtils.isEmpty(filter) || name.toLowerCase().contains(filter.toLowerCase()) || imei.contains(filter.toLowerCase())) {
                        currentList.add(obj);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return currentList.size();
        }

        @Override
        public Object getItem(int position) {
            return currentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses the ViewHolder kept in the view's tag, so a recycled row skips the lookups and only
         * gets its text refreshed.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = View.inflate(SearchActivity.this, R.layout.search_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.nameTextView = (TextView) view.findViewById(R.id.name_entry);
                holder.imeiTextView = (TextView) view.findViewById(R.id.imei_entry);
                view.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            JSONObject obj = (JSONObject) getItem(position);
            String name = null;
            JSONObject config = obj.optJSONObject("config");
            try {
                name = URLDecoder.decode(config.optString("name"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String imei = obj.optString("imei");
            holder.nameTextView.setText(name);
            holder.imeiTextView.setText(imei);
            // The imei is also kept on the holder alongside the displayed text.
            holder.imei = imei;
            return view;
        }


        /**
         * Caches a row's two text views and the imei it last showed.
         */
        class ViewHolder {
            TextView nameTextView;
            TextView imeiTextView;
            String imei;
        }
    }

}
