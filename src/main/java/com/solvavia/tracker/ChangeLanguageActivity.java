/*
 * Lets the user pick the app language from a radio list and apply it after a confirmation.
 * onCreate builds languageList from the parallel arrays Constants.supportLnaguage and
 * Constants.supportLanguageDesc. It then resolves defaultLanguage from the saved preference or,
 * failing that, from the system locale. LanguageAdapter draws one row per entry and checks the row
 * whose code equals defaultLanguage; clicking a radio button replaces defaultLanguage and redraws
 * the list. After the confirmation dialog, the submit button stores defaultLanguage under the key
 * defaultLanguage, calls Utils.changeAppLanguage and restarts MainActivity in a fresh task.
 */
package com.solvavia.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChangeLanguageActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private LanguageAdapter languageAdapter;
    private ListView mListView;
    private ImageView leftBackBtn;
    private ImageView rightNewBtn;
    private SharedPreferences sharedPreferences;
    /**
     * Language code currently selected. It is shared by onCreate, the row radio listener and the
     * confirm dialog, which saves whatever it holds when OK is pressed.
     */
    private String defaultLanguage;
    private Button submitBtn;

    /**
     * One entry per supported language, filled once in onCreate and afterwards only read by
     * LanguageAdapter.
     */
    private List<LanguageItem> languageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);

        // Both Constants arrays are read with the same index, so supportLanguageDesc needs at
        // least as many entries as supportLnaguage or this loop throws
        // ArrayIndexOutOfBoundsException.
        for(int i=0;i<Constants.supportLnaguage.length;i++) {
            LanguageItem languageItem = new LanguageItem();
            languageItem.desc = Constants.supportLanguageDesc[i];
            languageItem.lang = Constants.supportLnaguage[i];
            languageList.add(languageItem);
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        defaultLanguage = sharedPreferences.getString("defaultLanguage","");

        // no saved choice: fall back to the supported language matching the system locale
        if(defaultLanguage.isEmpty()) {
            // Every entry whose code is contained in the locale language counts as a match, and
            // the last match in list order wins; for example, a system language of en with an en
            // entry gives en. If nothing matches, defaultLanguage keeps the raw system code and no
            // row will show as checked.
            Locale locale = getResources().getConfiguration().locale;
            String lang = locale.getLanguage();
            defaultLanguage = lang;
            for(LanguageItem languageItem : languageList) {
                if(lang.contains(languageItem.lang)) {
                    defaultLanguage = languageItem.lang;
                }
            }
        }

        initListview();
        initActionBar();

        submitBtn = (Button) findViewById(R.id.default_language_sumbit_btn);

        submitBtn.setOnClickListener(myOnClickListener);
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        View layout = getLayoutInflater().inflate(R.layout.common_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout);

        // The title lives inside the custom action bar view, so this lookup only succeeds because
        // setCustomView has already run.
        TextView titleView = (TextView)findViewById(R.id.action_bar_title);
        titleView.setText(R.string.str_change_language);

        leftBackBtn = (ImageView) findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(myOnClickListener);

        rightNewBtn = (ImageView) findViewById(R.id.right_img_btn);
        // This screen has no right-hand action, so that shared action bar button is hidden.
        rightNewBtn.setVisibility(View.GONE);
    }

    private void initListview() {
        mListView = (ListView) findViewById(R.id.language_list);
        languageAdapter = new LanguageAdapter();
        mListView.setAdapter(languageAdapter);
    }

    public View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves both the action bar back button and the submit button, told
            // apart by view id.
            if(view.getId() == R.id.left_img_btn) {
                finish();
            }
            if(view.getId() == R.id.default_language_sumbit_btn) {
                setDefaultLanguage();
            }
        }
    };

    /**
     * Nothing is saved until the user presses OK. Cancel only closes the dialog and leaves the
     * selection in defaultLanguage.
     */
    public void setDefaultLanguage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips); // title content
        builder.setMessage(R.string.str_change_language_confirm);// title description
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // confirm the button logic
                sharedPreferences.edit().putString("defaultLanguage",defaultLanguage).apply();
                // The button is disabled after saving so the same choice cannot be submitted again
                // while the app restarts; a new radio click enables it again.
                submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_unable_color));
                submitBtn.setEnabled(false);
                Utils.changeAppLanguage(ChangeLanguageActivity.this,defaultLanguage);
                Intent intent = new Intent(ChangeLanguageActivity.this, MainActivity.class);
                // NEW_TASK combined with CLEAR_TASK finishes every activity in the current task
                // and starts MainActivity as the only one, so every screen is rebuilt in the new
                // language.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel button logic
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    class LanguageItem {
        public String lang;
        public String desc;

    }

    private class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return languageList != null ? languageList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return languageList != null ? languageList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new view, its ViewHolder and the radio listener are created
            // only when there is no convertView, while the bound data below is refreshed on every
            // call.
            if (convertView == null) {
                convertView = View.inflate(ChangeLanguageActivity.this, R.layout.strategy_item, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.strategy_radio);
                viewHolder.tvLanguageText = (TextView) convertView.findViewById(R.id.strategy_item_text);

                viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag is rewritten each time getView binds this view, so it holds the
                        // code of the row the recycled view shows now, not the row it was created
                        // for.
                        defaultLanguage = (String) viewHolder.radioButton.getTag();
                        submitBtn.setEnabled(true);
                        submitBtn.setBackgroundColor(getResources().getColor(R.color.btn_enable_color));
                        // Each row has its own radio button with no group, so the whole list is
                        // rebound to uncheck the previous choice and check only the row equal to
                        // the new defaultLanguage.
                        mListView.setAdapter(languageAdapter);
                        languageAdapter.notifyDataSetChanged();

                    }
                });
                convertView.setTag(viewHolder);
            }
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            final LanguageItem item = (LanguageItem) getItem(position);
            viewHolder.tvLanguageText.setText(item.desc);
            viewHolder.radioButton.setTag(item.lang);
            // Both branches are needed because a recycled view may still be checked from the row
            // it showed before.
            if (item.lang.equals(defaultLanguage))
                viewHolder.radioButton.setChecked(true);
            else
                viewHolder.radioButton.setChecked(false);
            return convertView;
        }

        class ViewHolder {
            TextView tvLanguageText;
            String imei;
            RadioButton radioButton;
        }
    }
}
