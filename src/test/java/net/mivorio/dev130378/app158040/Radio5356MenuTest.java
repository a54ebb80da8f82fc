/*
 * Checks the options menu's Share, the track context menu's share and sound choices, and the
 * shuffle, repeat and go-to-current-track items. Context choices are handed straight to
 * onContextItemSelected as a RoboMenuItem, whose item id is the row position and whose group id
 * picks the action; the tests use group 4 for share and groups 1 to 3 for the sound choices. setUp
 * opens the screen before the services run, so each test decides when the list arrives by calling
 * services.run().
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Radio5356's options menu and its track menu's share and sound choices, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio5356MenuTest {

    private StationServer server;
    private ServiceRunner services;
    private Radio5356 screen;

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.startStation(ServiceRunner.STATION);
        services = new ServiceRunner();
        screen = ServiceRunner.openFromHome(Radio5356.class).get();
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        Radio5356_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Clicks Share, takes the ACTION_SEND intent the screen started and returns its text;
     * getNextStartedActivity consumes the intent, so the next call sees only a new one.
     */
    private String share() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A choice of the track menu, as Android hands it over: its group and the row's position. */
    private void choose(int group, int position) {
        // The item id carries the row position; for example, choose(4, 1) asks to share row 1.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // The choice must be reported as handled even when it only shows a toast.
        assertTrue(screen.onContextItemSelected(item));
    }

    private void play(int position) {
        ServiceRunner.row(screen, position).performClick();
        services.run();
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentOneElseTheAppName() {
        // The list is not loaded yet: the app's name, and the track menu has no list to share from.
        assertEquals("Listening to Mivorio Radio", share());
        // Sharing from the track menu before any list is loaded shows the no-playlist toast and
        // starts no activity.
        choose(4, 0);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The list is loaded now; row 2 is Evening, a remote track, so its shared text ends with
        // its URL.
        services.run();
        play(2);
        String evening = "Listening to Evening " + server.url() + "/files/evening.mp3";
        assertEquals(evening, share());
        // Stop stops the player; the list's current track is shared then.
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertTrue(services.audio().isStopped());
        assertEquals(evening, share());
        // With the player stopped, the track menu shares the chosen row; the expected text for
        // Tides, row 1, carries no URL.
        choose(4, 1);
        assertEquals("Listening to Tides", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShuffleAndRepeatActAsChosen() {
        services.run();
        play(0);
        // Shuffle and repeat are applied to the player's playlist, and repeat is also stored by
        // enum name under REPEAT_MODE in the AudioActivity preferences.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, services.audio().getPlaylist().order);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSoundChoicesAreSwitchedOffSoNoPermissionIsAskedAndNoSoundIsSet() {
        services.run();
        // Storage is mounted and write permission granted, so nothing in the test's setup blocks a
        // sound choice; each of groups 1 to 3 is then chosen for row 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int group = 1; group <= 3; group++) {
            choose(group, 0);
        }
        // None of the three choices opens a dialog, asks for a permission, starts an activity or
        // starts a service.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }
}
