/*
 * Stand-in for com.crashlytics.android.Crashlytics (the Crashlytics crash-reporting SDK).
 *
 * Why: Crashlytics is an outside crash-reporting service; neither its SDK nor its service is
 * served here. The stand-in sends nothing: log lines and reported exceptions go to the platform log
 * (android.util.Log, tag "Crashlytics"). It needs no start call, as the app makes none, and takes
 * null arguments without throwing. It offers only the members the app calls.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    Crashlytics() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * Reports a caught exception that did not crash the app.
     */
    public static void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException(null)");
            return;
        }
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
