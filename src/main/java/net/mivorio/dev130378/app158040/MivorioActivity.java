package net.mivorio.dev130378.app158040;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout and the toolbar, tracks the screen and handles Up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached under a navigation style.
     */
    public static class NavigationHelper {
        /** The navigation style of this app. */
        private static final String NAVIGATION_STYLE = "material";

        public boolean isReachable(Activity activity, String style) {
            // True only for "material"; calling equals on the constant makes a null style false.
            return NAVIGATION_STYLE.equals(style);
        }
    }

    /** The preference screen that the Preferences item of the menu opens. */
    private Class<? extends Activity> preferencesScreen = MivorioPreferencesActivity.class;

    /** Set the layout for this activity. */
    protected abstract void setContentView();

    /** Use the Toolbar as the ActionBar if true is returned. */
    protected abstract boolean isToolbarEnabled();

    /** Returns false for top level activities. */
    protected abstract boolean isDetailActivity();

    /** Returns the class names of the parent activities of this activity. */
    public abstract String[] getParentClassNamesArray();

    /** Can we reach our parent? */
    protected abstract boolean isParentReachable();

    /** What analytics tag are we using for this activity? */
    protected abstract String getActivityTypeForAnalytics();

    /** Does this activity need us to take full control of setting the window color? */
    protected abstract boolean getHandleCustomWindowColor();

    /** Called when the toolbar swatch is ready; backgroundColor is -1 when there is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // setContentView() has run above, so the toolbar can be found in the layout.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar keeps the theme's action bar, if there is one.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar and no toolbar was set; Up
        // shows only for a reachable parent.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Screens that do not pass their own menu get the non-audio preferences.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Called by the screens with their inflated menu so the base can add its own items: the
     * Preferences item, which opens the audio preferences on an audio screen.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean audioScreen) {
        inflater.inflate(R.menu.preferences_menu, menu);
        // The last menu built wins, so the screen that built it decides which preferences the item
        // opens.
        preferencesScreen = audioScreen ? PodcastPreferences.class : MivorioPreferencesActivity.class;
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopTracking in onStop, so a screen is tracked only while it is started.
        Analytics.startTracking(this, getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stopTracking(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a reachable parent, the home item falls through to super.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The home screen lies beneath every screen it opens.
            finish();
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, preferencesScreen));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
