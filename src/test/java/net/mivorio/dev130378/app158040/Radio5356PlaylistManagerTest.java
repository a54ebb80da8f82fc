/*
 * Exercises Radio5356_PlaylistManager by calling onHandleIntent and onStartCommand directly with
 * the intents the screen sends, then reading the last broadcast and the service's stored status.
 * Action names are P followed by "action." or "broadcast.", and extras are X followed by a name;
 * assertLastBroadcast checks that the broadcast's STATUS extra and getStatus agree. The
 * StationServer serves the bundled asset folder named by KEY. startExpanding installs an empty
 * current playlist before the tests send SAVE or EXPAND, and tearDown clears that static playlist
 * again.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The playlist service of Radio5356, started with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class Radio5356PlaylistManagerTest {

    /**
     * Prefix of the manager's action and broadcast names.
     */
    private static final String P = "net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras.
     */
    private static final String X = "net.mivorio.dev130378.app158040.PlaylistManager.extra.";
    private static final String FILE = "Radio5356_playlist.json";
    /**
     * The playlist's cache key, which is also the path of the asset folder the server serves.
     */
    private static final String KEY = "Radio5356/radio_playlist_158040_130378_5356";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;
    private Radio5356_PlaylistManager service;

    @Before
    public void setUp() throws Exception {
        // Serves the app's bundled asset folder directly from the source tree.
        server = ServiceRunner.startStation(new File("src/main/assets/" + KEY));
        // Builds and creates the IntentService without starting it; the tests then call its
        // handlers on the test thread.
        service = Robolectric.buildIntentService(Radio5356_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        Radio5356_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The empty list the screen hands the service before it asks for an expansion. */
    private void startExpanding() {
        // The expander gets only a cache key and builds the empty playlist the manager works on;
        // KEY comes back as the PLAYLIST_ID extra of the cancel broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.cacheKey = KEY;
        Radio5356_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the manager; every request carries a filename extra, which is null
        // for CANCEL.
        Intent intent = new Intent(P + "action." + action, null, app, Radio5356_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", filename);
        // EXPAND also names the string-array resources for files, titles, descriptions and track
        // types, and asks for the result to be saved.
        if (action.equals("EXPAND")) {
            intent.putExtra(X + "FILES_RES_ID", R.array.Radio5356_track_files);
            intent.putExtra(X + "TITLES_RES_ID", R.array.Radio5356_track_titles);
            intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio5356_track_descriptions);
            intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio5356_track_types);
            intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    /**
     * A LOAD of FILE that accepts a saved list no older than maxAge milliseconds; the test shows
     * that 0 accepts any age.
     */
    private Intent load(long maxAge) {
        return intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The newest of all broadcasts the application has sent so far.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertLastBroadcast(String action, PlaylistStatus status) {
        assertEquals(P + "broadcast." + action, lastBroadcast().getAction());
        assertEquals(status, PlaylistStatus.valueOf(lastBroadcast().getStringExtra(X + "STATUS")));
        // The stored status must equal the broadcast one, so a reader of getStatus sees what
        // listeners were told.
        assertEquals(status, Radio5356_PlaylistManager.getStatus(app));
    }

    /**
     * Rewrites only the saved JSON's timestamp field, keeping the rest, so the age check can be
     * tested without waiting.
     */
    private void setSavedTime(long timestamp) throws Exception {
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndCancelledFiles() throws Exception {
        // With no saved file yet, the result is NOT_FOUND.
        service.onHandleIntent(load(DAY));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // An empty filename cannot be loaded and gives the ERROR action with ERROR_LOADING.
        service.onHandleIntent(intent("LOAD", ""));
        assertLastBroadcast("ERROR", PlaylistStatus.ERROR_LOADING);

        startExpanding();
        service.onHandleIntent(intent("SAVE", FILE));
        // Dated two days back with one day allowed: 2 × DAY > DAY, so the file is STALE.
        setSavedTime(System.currentTimeMillis() - 2 * DAY);
        service.onHandleIntent(load(DAY));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A maximum age of 0 takes a file of any age.
        service.onHandleIntent(load(0));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        // A file dated in the future is stale too.
        setSavedTime(System.currentTimeMillis() + DAY);
        service.onHandleIntent(load(DAY));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // A truncated JSON file fails with ERROR_LOADING, yet the action stays PLAYLIST_NOT_LOADED
        // rather than ERROR.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        service.onHandleIntent(load(DAY));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // A CANCEL delivered through onStartCommand makes the next LOAD end as CANCELLED_LOADING.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onHandleIntent(load(DAY));
        assertLastBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void expandingFailsWithoutAServerAndStopsWhenCancelled() throws Exception {
        // Nothing listens on a port just freed.
        int freePort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the expansion's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // SERVER_URL_PROPERTY points the expansion at that port.
        System.setProperty(Playlist.SERVER_URL_PROPERTY, "http://localhost:" + freePort);
        startExpanding();
        service.onHandleIntent(intent("EXPAND", FILE));
        assertLastBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        // A failed expansion writes no file.
        assertFalse(app.getFileStreamPath(FILE).exists());

        // A server that answers only after CANCEL: its list is dropped.
        Thread worker = new Thread(() -> service.onHandleIntent(intent("EXPAND", FILE)));
        try (ServerSocket slow = new ServerSocket(0)) {
            System.setProperty(Playlist.SERVER_URL_PROPERTY, "http://localhost:" + slow.getLocalPort());
            worker.start();
            // accept() returns once the expansion's request has arrived, so the status checks and
            // the CANCEL happen while the request is in flight; the reply is written only after
            // the cancel.
            try (Socket request = slow.accept()) {
                assertTrue(Radio5356_PlaylistManager.isExpanding(app));
                assertTrue(Radio5356_PlaylistManager.isLoadingOrExpanding(app));
                service.onStartCommand(intent("CANCEL", null), 0, 1);
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\na.mp3\nb.mp3\n".getBytes("UTF-8"));
            }
        }
        // Waits up to ten seconds for the worker, which must have ended by then.
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertLastBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(KEY, lastBroadcast().getStringExtra(X + "PLAYLIST_ID"));
        // The dropped answer leaves the current playlist present but empty, without the a.mp3 and
        // b.mp3 entries.
        assertNotNull(Radio5356_PlaylistManager.getCurrentPlaylist());
        assertEquals(0, Radio5356_PlaylistManager.getCurrentPlaylist().size());

        // A cancel that comes before the expansion starts is reported once, as a cancel.
        service = Robolectric.buildIntentService(Radio5356_PlaylistManager.class).create().get();
        startExpanding();
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        int sent = Shadows.shadowOf(app).getBroadcastIntents().size();
        service.onHandleIntent(intent("EXPAND", FILE));
        // Exactly one broadcast follows the EXPAND.
        assertEquals(sent + 1, Shadows.shadowOf(app).getBroadcastIntents().size());
        assertLastBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }
}
