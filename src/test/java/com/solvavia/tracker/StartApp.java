/*
 * Launches the manifest's launcher activity and follows each explicit activity a screen starts
 * until one starts none. It then draws that last screen's window to target/start-screen.png and
 * prints its visible texts. Native graphics mode and the fixed 360x640 dp xhdpi qualifiers make
 * the drawing a real bitmap of a phone-sized screen.
 */
package com.solvavia.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): does the host's part only. It launches the activity the manifest
 * declares as the launcher, lets the splash delay pass, follows the screens the app opens itself,
 * and shows the screen it reaches: target/start-screen.png and its visible texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = null;
        // Each pass builds the activity the intent names; the loop ends when a screen has started
        // no explicit activity, leaving screen as the one reached.
        while (intent != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Four seconds of virtual time on the main looper let delayed posts, such as the
            // splash delay, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            waitFor(() -> true);
            intent = shadowOf(screen).getNextStartedActivity();
            // Intents without a component are skipped, because only an explicit intent names a
            // class to build.
            while (intent != null && intent.getComponent() == null)
                intent = shadowOf(screen).getNextStartedActivity();
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app reached " + screen.getClass().getSimpleName() + " (target/start-screen.png):");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A view's text is printed when it has any, otherwise its hint in brackets: an empty
            // field with hint Name prints [Name]. A view with neither prints nothing.
            if (text.length() > 0 || hint != null)
                System.out.println("  " + (text.length() > 0 ? text : "[" + hint + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
