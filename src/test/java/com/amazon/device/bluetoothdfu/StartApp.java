/*
 * Does one Robolectric run at a 960 by 540 landscape television configuration. The launcher
 * activity is resolved through the package manager and set up, then the main looper is pumped
 * until the search dialog closes or ten seconds pass. The decor view is then laid out at that same
 * size, its visible texts are printed depth first, and it is drawn into a bitmap written out as a
 * PNG.
 */
package com.amazon.device.bluetoothdfu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: plays the host (a Fire TV), starts the app's launcher activity as
 * Android does, lets the device search finish, prints the texts on screen and saves a picture of
 * it as target/start.png. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Build.SERIAL is set by reflection before the activity is built, so any code that reads
        // it during setup already sees this value.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "G0901234567890AB");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names its component only as a class-name string, so the class is
        // loaded by name and cast, unchecked, to an Activity type for buildActivity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume and makes it visible, so the
        // search it begins is already under way afterwards.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The loop ends when the latest dialog stops showing or when ten seconds have passed; a
        // timeout does not fail the run, so whatever the screen reached is still printed and
        // saved.
        for (long deadline = System.currentTimeMillis() + 10000;
                ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
            // The sleep gives background work time to proceed, and idle then runs whatever it
            // posted to the main looper, including the step that dismisses the dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give mdpi, where one dp is one pixel, so measuring and laying out at
        // exactly 960 by 540 makes the view fill the whole bitmap drawn below.
        screen.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 960, 540);
        System.out.println("Started " + launcher.getSimpleName() + ", screen texts:");
        printTexts(screen);

        Bitmap picture = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE (INVISIBLE or GONE) is skipped together with its whole subtree; a
     * text view with empty text prints nothing, but its children are still walked.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
