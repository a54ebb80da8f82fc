package android.support.v7.preference;

/**
 * Stand-in for PreferenceScreen of preference-v7, which no registry serves: finds the
 * preferences of its fragment by key.
 */
public class PreferenceScreen {

    private final PreferenceFragmentCompat fragment;

    PreferenceScreen(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    /** Finds a preference by its key, or null. */
    public Preference b(String key) {
        return fragment.a(key);
    }
}
