package net.mivorio.dev130378.app158040;

import android.app.Activity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

/**
 * Analytics of the app: events and screens go to the log.
 */
public final class Analytics {
    /**
     * All calls log under one tag, so a single log filter shows every event and screen.
     */
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * Each part is joined in as it is, so a null part prints as "null" and does not throw.
     */
    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    /** A diagnostic event, beside the user's events. */
    public static void logMessage(String category, String action, String label) {
        Log.i(TAG, "message " + category + " / " + action + " / " + label);
    }

    public static void logAction(String action) {
        Log.i(TAG, "action " + action);
    }

    /**
     * The activity must not be null, because its class name is read. The screen name is only
     * logged.
     */
    public static void startTracking(Activity activity, String screenName) {
        Log.i(TAG, "start " + screenName + " " + activity.getClass().getSimpleName());
    }

    /**
     * The activity must not be null, because its class name is read.
     */
    public static void stopTracking(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }

    /**
     * The activity must not be null, because its class name is read.
     */
    public static void onCreate(Activity activity) {
        Log.i(TAG, "create " + activity.getClass().getSimpleName());
    }

    /** Called once a preference screen has loaded its preferences. */
    public static void onPreferencesCreated(PreferenceFragmentCompat fragment) {
        // The fragment must not be null, because its class name is read.
        Log.i(TAG, "preferences " + fragment.getClass().getSimpleName());
    }
}
