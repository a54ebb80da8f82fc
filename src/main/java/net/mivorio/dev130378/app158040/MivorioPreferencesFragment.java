/*
 * Preference fragment that loads preferences from XML, then notifies Analytics.
 */
package net.mivorio.dev130378.app158040;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
        a(R.xml.airbop_preferences);
        Analytics.onPreferencesCreated(this);
    }
}
