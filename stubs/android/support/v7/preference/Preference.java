package android.support.v7.preference;

/**
 * Stand-in for Preference of preference-v7, which no registry serves: wraps a framework
 * android.preference.Preference.
 */
public class Preference {

    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /**
     * Every call makes a new wrapper, so two lookups of one key are never ==. The library returns
     * the stored preference itself.
     */
    static Preference wrap(android.preference.Preference preference) {
        if (preference == null) {
            return null;
        }
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return new Preference(preference);
    }

    /** Sets the summary. */
    public void a(CharSequence summary) {
        preference.setSummary(summary);
    }
}
