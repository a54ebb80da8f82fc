/*
 * Shows the preferences fragment under a toolbar whose up button closes the screen, and reports
 * start and stop to Analytics.
 */
package net.mivorio.dev130378.app158040;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class MivorioPreferencesActivity extends AppCompatActivity {

    protected android.support.v7.widget.Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        // Replace swaps out any fragment restored into the container, so each onCreate ends with
        // one fresh fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.pref_content, new MivorioPreferencesFragment())
                .commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout's toolbar becomes the action bar only if it exists, and the action bar is
        // then configured only if one is present.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing still lets the superclass handle the item and supply the return value.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracking begins here and ends in onStop, bracketing each visible period.
        Analytics.startTracking(this, "Prefs");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stopTracking(this);
    }
}
