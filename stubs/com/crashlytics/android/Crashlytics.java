package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, which no registry serves: the called member only.
 * Messages go to the Android log.
 */
public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
