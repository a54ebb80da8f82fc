package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.util.List;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The playlist service of Radio71088, a number with no screen of its own, started with its
 * intents and Radio5356's arrays. Where it differs from the others: it names the list's id and
 * title otherwise, and its load tells a cancelled loader under another name, so a load that ends
 * well must still be published.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio71088PlaylistManagerTest {

    /**
     * Both actions and broadcasts hang off this prefix: actions are P + "action." + name,
     * broadcasts P + "broadcast." + name.
     */
    private static final String P = "net.mivorio.dev130378.app158040.Radio71088.PlaylistManager.";
    /**
     * The extras use a shared prefix without the screen's number, unlike the actions above.
     */
    private static final String X = "net.mivorio.dev130378.app158040.PlaylistManager.extra.";
    private static final String FILE = "Radio71088_playlist.json";
    /**
     * Serves both as the skeleton's id and as the asset folder the server is started on, under
     * src/main/assets.
     */
    private static final String KEY = "Radio5356/radio_playlist_158040_130378_5356";

    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        Radio71088_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Every intent names the same file, so the file that EXPAND saves is the one LOAD reads back.
     */
    private Intent intent(String action) {
        return new Intent(P + "action." + action, null, app, Radio71088_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    @Test
    public void expandsSavesAndLoadsBackItsListUnderItsIdAndTitle() throws Exception {
        server = ServiceRunner.startStation(new File("src/main/assets/" + KEY));
        Radio71088_PlaylistManager service =
                Robolectric.buildIntentService(Radio71088_PlaylistManager.class).create().get();
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.cacheKey = KEY;
        skeleton.title = "Morning";
        skeleton.description = "Songs for the morning";
        // EXPAND works on the playlist in the static slot, so the skeleton must be set before the
        // intent is handled.
        Radio71088_PlaylistManager.setCurrentPlaylist(skeleton.build());

        service.onHandleIntent(intent("EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Radio5356_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio5356_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio5356_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio5356_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        // Expansion is broadcast first, carrying the list's id, and saving second, because
        // SAVE_AFTER_EXPANDING is set.
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(KEY, sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());

        // Emptying the slot means the checks below can only pass on a playlist that LOAD rebuilt
        // from the saved file.
        Radio71088_PlaylistManager.setCurrentPlaylist(null);
        service.onHandleIntent(intent("LOAD"));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", sent.get(sent.size() - 1).getAction());
        assertEquals(PlaylistStatus.FRESH, Radio71088_PlaylistManager.readStatus(app));
        Playlist loaded = Radio71088_PlaylistManager.getCurrentPlaylist();
        assertEquals(KEY, loaded.id);
        assertEquals("Morning", loaded.title);
        assertEquals("Songs for the morning", loaded.description);
        // The arrays give seven tracks; index 6, the last, is a remote file whose URI is built on
        // the running server's address.
        assertEquals(7, loaded.size());
        assertEquals(server.url() + "/files/tides.mp3", loaded.getUri(6));
    }
}
