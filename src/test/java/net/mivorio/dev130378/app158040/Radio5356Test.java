/*
 * Uses the app's screen the way a user would: it opens from the home screen, loads and expands its
 * list, plays, pauses and steps through tracks, and keeps its place across a restart. open() opens
 * the screen, runs the services and lays the screen out so rows can be read; leave() destroys the
 * activity and runs the services again, and tests pair the two to check what survives.
 * services.idleFor advances time, so the clock, seek bar, blinking and track ends can be checked
 * without real waiting. services.managerActions records the playlist manager's actions in order.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Arrays;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Radio5356, opened from the home screen and played as a user plays it. */
@RunWith(RobolectricTestRunner.class)
public class Radio5356Test {

    private StationServer server;
    private ServiceRunner services;
    private ActivityController<Radio5356> controller;
    private Radio5356 screen;

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.startStation(ServiceRunner.STATION);
        services = new ServiceRunner();
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        Radio5356_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Picks Radio5356 on the home screen and lets its services load its list. */
    private void open() {
        controller = ServiceRunner.openFromHome(Radio5356.class);
        screen = controller.get();
        services.run();
        // Lays the screen out so the recycler view has row views to read and positions to report.
        ServiceRunner.layOut(screen);
    }

    private void leave() {
        controller.pause().stop().destroy();
        services.run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }


    @Test
    public void opensWithItsTitleAndTheTracksOfItsPlaylistService() {
        open();
        assertEquals("Radio 5356", screen.getTitle().toString());
        assertEquals(7, list().getAdapter().getItemCount());
        assertEquals("Sunrise", text(ServiceRunner.row(screen, 0), R.id.row_title));
        assertEquals("A three-note chime, bundled with the app.", text(ServiceRunner.row(screen, 0), R.id.row_description));
        assertEquals("evening", text(ServiceRunner.row(screen, 4), R.id.row_title));
        // A first start with no saved list sends LOAD and then EXPAND, and the expanded list ends
        // up in Radio5356_playlist.json.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), services.managerActions);
        assertTrue(screen.getFileStreamPath("Radio5356_playlist.json").isFile());

        // The next start takes the saved list; Refresh expands it again.
        leave();
        open();
        assertEquals(7, list().getAdapter().getItemCount());
        assertEquals("Tides", text(ServiceRunner.row(screen, 1), R.id.row_title));
        // After the EXPAND comes a SAVE; the second start's LOAD finds the file and is followed by
        // another SAVE, with no new EXPAND.
        assertEquals(Arrays.asList("LOAD", "EXPAND", "SAVE", "LOAD", "SAVE"), services.managerActions);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.run();
        // Refresh adds EXPAND as the sixth action, at index 5.
        assertEquals("EXPAND", services.managerActions.get(5));
        assertEquals(7, list().getAdapter().getItemCount());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private CharSequence mark(int position) {
        View state = ServiceRunner.row(screen, position).findViewById(R.id.row_state);
        // A hidden state view gives null, which is how a stopped row is recognised.
        return state.getVisibility() == View.VISIBLE ? state.getContentDescription() : null;
    }

    private void tap(int position) {
        ServiceRunner.row(screen, position).performClick();
        services.run();
    }

    @Test
    public void aTappedTrackPlaysPausesResumesAndStops() {
        open();
        tap(0);
        assertTrue(services.audio().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Playing row 0 shows its title and Playing mark, and the clock follows time: after 1000
        // ms it reads 0:01 and the seek bar is at 1000, so the bar counts milliseconds.
        assertEquals("Sunrise", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Playing", mark(0));
        services.idleFor(1000);
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        services.idleFor(1000);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertTrue(shown(R.id.time_current));

        click(R.id.pause);
        assertTrue(services.audio().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("Paused", mark(0));
        // The time blinks while paused.
        boolean wasShown = shown(R.id.time_current);
        services.idleFor(Blinker.INTERVAL_MS);
        assertEquals(!wasShown, shown(R.id.time_current));
        services.idleFor(Blinker.INTERVAL_MS);
        assertEquals(wasShown, shown(R.id.time_current));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.play);
        assertTrue(services.audio().isPlaying());
        assertTrue(shown(R.id.pause));
        // Resuming shows the time steadily again.
        assertTrue(shown(R.id.time_current));
        assertEquals("Playing", mark(0));

        click(R.id.stop);
        assertTrue(services.audio().isStopped());
        assertTrue(shown(R.id.play));
        // Stop resets both the clock and the seek bar to zero and hides the row's mark.
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals(null, mark(0));
    }

    private String title() {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    @Test
    public void nextAndPreviousPlayTheNeighbourTracks() {
        open();
        // Nothing plays: Next starts the list.
        click(R.id.next);
        assertEquals("Sunrise", title());
        click(R.id.next);
        assertEquals("Tides", title());
        assertEquals("Playing", mark(1));
        click(R.id.prev);
        assertEquals("Sunrise", title());
        click(R.id.stop);
        // After Stop, Next continues from the last track, going from Sunrise to Tides, and plays
        // it.
        click(R.id.next);
        assertEquals("Tides", title());
        assertTrue(services.audio().isPlaying());
    }

    @Test
    public void atItsEndATrackIsFollowedAsTheRepeatModeSays() {
        open();
        tap(0);
        // Idling one whole track length lets Sunrise end, and with the modes as the screen opened,
        // the next row, Tides, plays.
        services.idleFor(ServiceRunner.TRACK_MS);
        assertEquals("Tides", title());
        assertEquals("Playing", mark(1));

        // The repeat indicator repeats the track, the shuffle indicator shuffles the list.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // With repeat of the current track on, Tides plays again after its length, even though
        // shuffle is on.
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, services.audio().getPlaylist().order);
        services.idleFor(ServiceRunner.TRACK_MS);
        assertEquals("Tides", title());
        assertTrue(services.audio().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With both modes off, Tides is followed by Evening, row 2.
        services.idleFor(ServiceRunner.TRACK_MS);
        assertEquals("Evening", title());
    }

    @Test
    public void theRepeatIndicatorStepsThroughItsModesAndShuffleTurnsOffAgain() {
        open();
        // Each tap of the repeat indicator moves to the next mode (current song, all songs, off),
        // while the shuffle indicator toggles on and then off.
        for (int message : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        }
        for (int message : new int[] {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
            click(R.id.indicator_shuffle);
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        open();
        // With the server stopped, the remote Evening row fails: the player stays stopped and the
        // title line shows the error with the track's name.
        server.stop();
        tap(2);
        assertTrue(services.audio().isStopped());
        assertEquals(screen.getString(R.string.audio_error_playing, "Evening"), title());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aReopenedScreenShowsThePlayingServiceAndItsListPosition() {
        open();
        tap(1);
        // One second in, the list is scrolled to its end so that the first fully visible row is
        // past row 0.
        services.idleFor(1000);
        list().scrollToPosition(6);
        ServiceRunner.layOut(screen);
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        leave();

        open();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // The reopened list shows that same row again, between its first visible and last fully
        // visible rows.
        assertTrue(rows.findFirstVisibleItemPosition() <= first && first <= rows.findLastCompletelyVisibleItemPosition());
        assertTrue(shown(R.id.pause));
        assertEquals("Tides", title());
        assertEquals("Playing", mark(1));
        // The clock carries on: 1 s before leaving plus 1 s after reopening reads 0:02, so the
        // playing service kept its position across the restart.
        services.idleFor(1000);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
    }
}
