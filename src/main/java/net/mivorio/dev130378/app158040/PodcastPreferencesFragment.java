/*
 * Preference fragment that loads podcast_prefs and airbop_preferences and keeps the
 * DEFAULT_PLAY_MODE ListPreference. It listens for shared-preference changes only between onResume
 * and onPause. When a changed key belongs to a ListPreference, that preference's f() result is
 * passed to its a method.
 */
package net.mivorio.dev130378.app158040;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in a() and dereferenced in onResume, so a() must run first.
     */
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
    }

    @Override
    public final void a() {
        // Load the preferences from XML resources
        a(R.xml.podcast_prefs);
        a(R.xml.airbop_preferences);
        Analytics.onPreferencesCreated(this);

        playModePreference = (ListPreference) a.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with onResume, so no changes are handled while paused.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference gives null, and instanceof is false for null, so the change is
        // ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
