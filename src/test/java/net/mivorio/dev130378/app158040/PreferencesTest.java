/*
 * Opens the preferences screen from the home screen's toolbar menu, in its plain form and in the
 * form an audio screen builds, and checks which screen opens, its title and up button. For the
 * audio form it also picks a play mode in the preference's dialog and checks that the summary and
 * the stored default both change.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** Picks Preferences on the home screen's menu, after an audio screen's menu if audio. */
    private static Activity openPreferences(boolean audioScreen) throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // For the audio form the menu is cleared and rebuilt by the three-argument
        // onCreateOptionsMenu with true, which changes where the Preferences item leads.
        if (audioScreen) {
            menu.clear();
            home.onCreateOptionsMenu(home.getMenuInflater(), menu, true);
        }
        assertTrue(menu.performIdentifierAction(R.id.preferences, 0));
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        // The screen to build is read from the started intent, so the test follows whichever
        // activity the item chose.
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static void assertTitleAndUpCloses(Activity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        // The up button is the android.R.id.home item, and it must close the screen.
        Shadows.shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void preferencesItemOfHomeScreenOpensPreferences() throws Exception {
        Activity screen = openPreferences(false);
        assertEquals(MivorioPreferencesActivity.class, screen.getClass());
        assertTitleAndUpCloses(screen);
    }

    @Test
    public void preferencesItemOfAudioScreenOpensPodcastPreferencesWhereThePlayModeIsChosen() throws Exception {
        // Before any choice the default play mode is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences screen = (PodcastPreferences) openPreferences(true);
        PreferenceFragment shown = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The play mode preference is found by its key.
        ListPreference playMode = (ListPreference) shown.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        ListView list = (ListView) shown.getView().findViewById(android.R.id.list);
        // Clicking row 0 opens the play mode list dialog; this relies on that preference being the
        // first row.
        list.performItemClick(null, 0, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice 1 of the dialog is the download-first mode.
        choices.performItemClick(null, 1, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download first", playMode.getSummary().toString());
        // The choice is written where getDefaultPlayMode reads it, so the default becomes
        // DOWNLOAD.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertTitleAndUpCloses(screen);
    }
}
