package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for PreferenceManager of preference-v7, which no registry serves: the preference
 * screen of a fragment, and the default shared preferences of the framework.
 */
public class PreferenceManager {

    /** The preference screen. */
    public final PreferenceScreen b;

    PreferenceManager(PreferenceFragmentCompat fragment) {
        b = new PreferenceScreen(fragment);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
