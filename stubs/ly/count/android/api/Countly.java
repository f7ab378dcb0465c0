/*
 * Stand-in for ly.count.android.api.Countly (the Countly analytics SDK).
 *
 * Why: Countly is an outside analytics service; neither its SDK nor a server for it is served
 * here. The stand-in keeps nothing and sends nothing: sessions and events are written to the
 * platform log (android.util.Log, tag "Countly"). It needs no init call, as the app makes none. It
 * offers only the members the app calls.
 */
package ly.count.android.api;

import android.util.Log;

import java.util.Map;

public class Countly {

    private static final String TAG = "Countly";

    private static final Countly INSTANCE = new Countly();

    /** Started activities not yet stopped; a session runs while this is above zero. */
    private int activityCount = 0;

    Countly() {
    }

    public static Countly sharedInstance() {
        return INSTANCE;
    }

    /**
     * Called from each activity's onStart. The first one begins a session.
     */
    public synchronized void onStart() {
        activityCount++;
        if (activityCount == 1) {
            Log.d(TAG, "session begin");
        }
    }

    /**
     * Called from each activity's onStop. The last one ends the session. An unmatched call is
     * ignored.
     */
    public synchronized void onStop() {
        if (activityCount == 0) {
            Log.w(TAG, "onStop without a matching onStart");
            return;
        }
        activityCount--;
        if (activityCount == 0) {
            Log.d(TAG, "session end");
        }
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count) {
        if (key == null || key.length() == 0) {
            Log.w(TAG, "event without a key ignored");
            return;
        }
        Log.d(TAG, "event " + key + " " + (segmentation != null ? segmentation : "{}") + " x" + count);
    }
}
