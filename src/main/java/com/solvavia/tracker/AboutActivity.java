/*
 * Fills the about screen from Constants. onCreate sets up the action bar first, then writes the
 * version text and shows or hides the description and the clickable web link according to the
 * constant flags. When ABOUT_BAR_VISIBLE is false, initActionBar hides the bar and returns before
 * it inflates the custom bar, so the title and the back button are never set up in that case.
 */
package com.solvavia.tracker;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvavia.tracker.data.Constants;

/**
 * About screen: the app name and Constants.version. The ABOUT_* constants decide whether the
 * action bar, the description and the web link are shown.
 */
public class AboutActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private ImageView leftBackBtn;
    private ImageView rightNewBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initActionBar();

        TextView versionView = (TextView) findViewById(R.id.about_version);
        versionView.setText(Constants.version);

        TextView descriptionView = (TextView) findViewById(R.id.about_description);
        descriptionView.setVisibility(Constants.ABOUT_PAGE_DESCRIPTION_VISIBLE ? View.VISIBLE : View.GONE);

        TextView webLinkView = (TextView) findViewById(R.id.about_web_link);
        // The link has no scheme, so it is wrapped in an anchor rather than left to autoLink.
        webLinkView.setText(Html.fromHtml("<a href=\"http://" + Constants.ABOUT_WEB_LINK + "\">"
                + Constants.ABOUT_WEB_LINK + "</a>"));
        // LinkMovementMethod makes the anchor react to taps; without it the text looks like a link
        // but tapping it does nothing.
        webLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        webLinkView.setVisibility(Constants.ABOUT_PATE_WEB_LINK_VISIBLE ? View.VISIBLE : View.GONE);
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        if (!Constants.ABOUT_BAR_VISIBLE) {
            actionBar.hide();
            return;
        }
        // The shared bar layout holds the title and two image buttons, which the activity's
        // findViewById below can find only after setCustomView has attached the layout to the
        // window.
        View layout = getLayoutInflater().inflate(R.layout.common_action_bar, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(layout);

        TextView titleView = (TextView) findViewById(R.id.action_bar_title);
        titleView.setText(R.string.about);

        leftBackBtn = (ImageView) findViewById(R.id.left_img_btn);
        leftBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        rightNewBtn = (ImageView) findViewById(R.id.right_img_btn);
        // The about screen has no add action, so the right button is hidden.
        rightNewBtn.setVisibility(View.GONE);
    }
}
