/*
 * Settings activity that hosts PodcastPreferencesFragment, uses the toolbar as an action bar with
 * up navigation and a title, and reports its lifecycle to Analytics and AdHelper.
 * getDefaultPlayMode reads the stored play mode for other callers.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * STREAM is returned when the prefs are null or the key is missing. A stored value must be the
     * name of a PlayerType constant.
     */
    public static PlayerType getDefaultPlayMode(Context aContext) {
        PlayerType playerType = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        if (prefs != null) {
            playerType = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return playerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);

        setContentView(R.layout.podcast_preferences_layout);

        // replace removes any fragment already in the container, so recreation leaves a single
        // preferences fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional, and without it the activity's existing action bar, if any, is
        // configured.
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startTracking(this, "Podcast Prefs");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdHelper is notified before tracking stops.
        AdHelper.onStop(this);
        Analytics.stopTracking(this);
    }
}
