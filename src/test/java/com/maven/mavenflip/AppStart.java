/*
 * open turns an intent into an activity by loading its component class. follow settles the looper,
 * then recurses into whatever that activity started, so both return the last activity of a chain
 * of starts. Every grid tap goes to the current activity and is followed the same way before the
 * next tap. settle advances the main looper and real time together, so posted work and background
 * threads get time to finish before texts are printed depth-first and the decor view is drawn.
 */
package com.maven.mavenflip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does, with Robolectric as the host, against the running stand-in
 * server: MavenFlipApp, then the launcher activity; waits for the catalogue, taps the grid cells
 * listed in -Dapp.tap (e.g. 0,0), prints the texts on screen and writes target/screen.png.
 * Run: mvn -B -q test -Dtest=AppStart [-Dapp.tap=0,0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 250000, 200000, 200000); // the device's free storage
        MavenFlipApp app = (MavenFlipApp) RuntimeEnvironment.getApplication();
        // Waits up to 300 rounds of 100 ms, about thirty seconds, while loadingPublishs is true,
        // then goes on either way.
        for (int i = 0; i < 300 && app.loadingPublishs; i++) {
            Thread.sleep(100);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(launcher);
        // With app.tap unset, the empty string splits into one empty entry, which is skipped.
        // "0,0" taps position 0 twice, each time in the activity the previous tap reached.
        for (String tap : System.getProperty("app.tap", "").split(",")) {
            if (tap.isEmpty()) continue;
            AdapterView<?> grid = activity.findViewById(R.id.gridview1);
            int position = Integer.parseInt(tap.trim());
            // The item view passed to performItemClick is built from the adapter with no view to
            // reuse.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
            activity = follow(activity);
        }
        settle();
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // The bitmap is drawn at the decor view's laid-out size; NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to target/screen.png");
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return follow(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** The activity that this one started, if any (as the system would bring it up), else this one. */
    private static Activity follow(Activity activity) throws Exception {
        settle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An intent without a component is not followed, and a null means nothing was started; in
        // either case the same activity is returned.
        return next == null || next.getComponent() == null ? activity : open(next);
    }

    private static void settle() throws InterruptedException {
        // Each of the 30 rounds moves the looper clock 100 ms and sleeps 100 ms, about three
        // seconds of both.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
