package android.support.v7.preference;

/**
 * Stand-in for ListPreference of preference-v7, which no registry serves: wraps a framework
 * android.preference.ListPreference.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The entry of the current value, or null. */
    public CharSequence f() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
