package android.support.v7.preference;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Stand-in for PreferenceFragmentCompat of preference-v7, which no registry serves. It carries
 * only the members the app calls, under the names it calls them, and hosts a framework
 * android.preference.PreferenceFragment in its own container, which loads and shows the
 * preferences. As a support Fragment it goes into getSupportFragmentManager() transactions.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager; its field b is the preference screen. */
    public PreferenceManager a = new PreferenceManager(this);

    private Host host;

    /** Called once the framework preference fragment exists: load the preferences here. */
    public abstract void a();

    /** Adds the preferences of an XML resource to the screen. */
    public void a(int preferencesResId) {
        host.addPreferencesFromResource(preferencesResId);
    }

    /** Finds a preference by its key, or null. */
    public Preference a(String key) {
        return Preference.wrap(host.findPreference(key));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        host = new Host();
        host.owner = this;
        // replace, so a host the framework restored after a recreation is removed
        android.app.FragmentManager manager = getActivity().getFragmentManager();
        manager.beginTransaction().replace(getId(), host).commit();
        manager.executePendingTransactions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Activity activity = getActivity();
        if (host != null && !activity.isDestroyed()) {
            activity.getFragmentManager().beginTransaction().remove(host).commit();
        }
        host = null;
    }

    /** The framework fragment that holds the preferences; public for the framework to restore it. */
    public static class Host extends android.preference.PreferenceFragment {
        private PreferenceFragmentCompat owner;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // a host restored after a recreation has no owner and is replaced by the new one
            if (owner != null) {
                owner.a();
            }
        }
    }
}
