/*
 * Splash screen that prepares the app before the main screen opens. It goes full screen, starts
 * the StatService statistics library, works out the app language and applies it. The language is
 * the value saved under "defaultLanguage", or else the device locale narrowed to a code in
 * Constants.supportLnaguage. Once the activity is created it posts mHideRunnable to open
 * MainActivity after three seconds, and onDestroy removes that post.
 */
package com.solvavia.tracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;
import com.solvavia.tracker.data.Constants;
import com.solvavia.tracker.util.Utils;

public class SplashActivity extends AppCompatActivity {
    /**
     * How long the splash screen stays before opening the main screen.
     */
    private static final int HIDE_DELAY_MILLIS = 3000;

    /**
     * The handler is created on the main thread, so the delayed runnable also runs on the UI
     * thread.
     */
    Handler mHideHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen without a title bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);

        StatConfig.initNativeCrashReport(this, null);
        StatConfig.setDebugEnable(false);
        // A start failure is only logged, and the splash continues normally.
        try {
            StatService.startStatService(this, null,
                    "2.2.0");
        } catch (MtaSDkException e) {
            Log.e("MTA", "MTA start failed.");
        }
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        String language = shared.getString("defaultLanguage", "");//获得已设置的语言
        if (language.isEmpty()) {
            String defaultLanguage = getResources().getConfiguration().locale.getLanguage();
            language = defaultLanguage;
            // There is no break, so when several supported codes are substrings of the device
            // language the last one in the array wins. If none match, the raw device language is
            // kept.
            for (String code : Constants.supportLnaguage) {
                if (defaultLanguage.contains(code)) {
                    language = code;
                }
            }
        }
        // The result is saved on every launch, so later launches skip detection and reuse it.
        shared.edit().putString("defaultLanguage", language).apply();
        Utils.changeAppLanguage(this, language);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Open the main screen after the splash delay.
        delayedHide(HIDE_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the delay passes opens no main screen.
        mHideHandler.removeCallbacks(mHideRunnable);
    }

    /**
     * Schedules mHideRunnable in [delayMillis] milliseconds, canceling any
     * previously scheduled call.
     * 重启计时器
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // finish right after startActivity removes the splash from the back stack, so Back
            // from the main screen does not return here.
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };
}
