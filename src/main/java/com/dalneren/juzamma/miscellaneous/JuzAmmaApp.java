package com.dalneren.juzamma.miscellaneous;

import android.app.Application;

/**
 * The application. Screens report their resume and pause here, so the intro player knows whether
 * any screen of the app is visible.
 */
public class JuzAmmaApp extends Application {

    private static volatile boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
