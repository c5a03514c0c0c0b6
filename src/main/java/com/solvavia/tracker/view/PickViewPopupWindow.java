/*
 * Shows the map types in a single-choice list, marks the one given in the intent, and returns the
 * tapped row's position to the caller. The row order comes from MAP_TYPE_STR, and the returned
 * position is used as an index into MAP_TYPE_KEY.
 */
package com.solvavia.tracker.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.map.osm.MyTileSourceManager;

import java.util.Arrays;

/**
 * Map type picker. Lists MyTileSourceManager.MAP_TYPE_STR with the key given in the "map_type"
 * extra checked; a pick finishes with result CHOOSE_MAP_TYPE_CODE and the index into MAP_TYPE_KEY
 * as the int extra "map_type_index". Back finishes with RESULT_CANCELED.
 */
public class PickViewPopupWindow extends AppCompatActivity {

    /**
     * Result code of a pick; callers tell it apart from Constants.SearchCode (8) by this value.
     */
    public static int CHOOSE_MAP_TYPE_CODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is the whole content view; no layout resource is used.
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                MyTileSourceManager.MAP_TYPE_STR));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A key that is not in MAP_TYPE_KEY (such as the OSM key) leaves nothing checked.
        int current = Arrays.asList(MyTileSourceManager.MAP_TYPE_KEY).indexOf(getIntent().getStringExtra("map_type"));
        // -1 from indexOf, for a missing or unknown key, leaves every row unchecked.
        if (current >= 0) {
            listView.setItemChecked(current, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The row position is returned as is, e.g. the third row returns index 2.
                data.putExtra("map_type_index", position);
                // A custom result code rather than RESULT_OK; back, which never sets a result,
                // gives RESULT_CANCELED.
                setResult(CHOOSE_MAP_TYPE_CODE, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
