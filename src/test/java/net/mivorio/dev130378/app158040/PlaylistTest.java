/*
 * Covers the Playlist rules that the services and screens depend on: which resource arrays make a
 * list expandable, and how advance and previous move the current index under each repeat mode and
 * under shuffle, including for an empty list.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist services and screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of size remote items named by their index; size 0 gives an empty list.
     */
    private static Playlist list(String id, int size) {
        ArrayList<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i, "d" + i, "http://host/" + i + ".mp3", AudioItem.Source.REMOTE));
        }
        return new Playlist(id, items);
    }

    @Test
    public void onlyAListWithAPlaylistEntryIsExpandable() {
        // The types array has an entry that names a playlist, so this list can be expanded.
        assertTrue(Playlist.isExpandable(app, R.array.Radio5356_track_types, R.array.Radio5356_track_files));
        // The same entries read with other words as their types: no entry to fetch.
        assertFalse(Playlist.isExpandable(app, R.array.Radio5356_track_titles, R.array.Radio5356_track_files));
    }

    @Test
    public void advanceAndPreviousStopOrWrapAtTheEnds() {
        Playlist p = list("a", 3);
        p.advance(Playlist.AdvanceReason.MANUAL);
        // Advancing from a new list's starting state lands on the first track.
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        // Without repeat, advancing past the last track leaves no current track: index -1 and a
        // null item.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        p.previous();
        // From no current track, previous goes to the first track and then stays at index 0.
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        // With ALL_TRACKS both ends wrap: previous from 0 gives 2, advance from 2 gives 0.
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.order = Playlist.PlaylistOrder.SHUFFLE;
        boolean[] seen = new boolean[3];
        // Sixty shuffled steps over three tracks must stay valid, never repeat the track just
        // played, and reach every track.
        for (int i = 0; i < 60; i++) {
            int before = p.getCurrentIndex();
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
            assertNotEquals(before, p.getCurrentIndex());
            seen[p.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);

        Playlist empty = list("b", 0);
        empty.advance(Playlist.AdvanceReason.MANUAL);
        // An empty list has nothing to advance to and stays at -1.
        assertEquals(-1, empty.getCurrentIndex());
    }
}
