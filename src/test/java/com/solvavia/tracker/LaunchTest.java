/*
 * Checks the cold start: once four seconds of main-looper time have passed, the splash screen
 * starts MainActivity. That activity is rebuilt from the same intent and must show a four-page
 * pager and a Settings tab before it asks for sign-in.
 */
package com.solvavia.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashOpensMainActivityWithFourTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The next screen is launched from main-looper work, so the looper's clock is moved on
        // instead of the thread being slept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.main_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Settings", ((TextView) main.findViewById(R.id.tab_setting)).getText().toString());
        // With no stored account the session start asks for the sign-in screen.
        Intent started;
        // Component-less intents started first are skipped; the first explicit one must name the
        // sign-in screen.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started.getComponent() == null);
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
    }
}
