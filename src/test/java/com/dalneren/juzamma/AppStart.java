/*
 * Starts the app the way a device would and saves a picture of its first screen. Host.setUp
 * prepares the data folder, the intro's media and the paused frame clock before the launcher
 * activity is built. Host.reset then ends the background tasks, so later tests start afresh.
 */
package com.dalneren.juzamma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: launches the manifest's launcher activity under Robolectric, runs its
 * main looper a few seconds and saves the window as target/front-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.setUp(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is read from the package manager's launch intent, so whichever
        // activity the manifest marks as launcher is the one started.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        long end = System.currentTimeMillis() + 3000;
        // Runs the main looper in 50 ms steps until three seconds of wall time have passed, which
        // lets the entrance animations finish before the window is drawn.
        Host.waitFor(() -> System.currentTimeMillis() > end);

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/front-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.reset();
    }
}
