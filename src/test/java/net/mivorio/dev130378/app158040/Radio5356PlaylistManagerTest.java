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

    private static final String P = "net.mivorio.dev130378.app158040.Radio5356.PlaylistManager.";
    private static final String X = "net.mivorio.dev130378.app158040.PlaylistManager.extra.";
    private static final String FILE = "Radio5356_playlist.json";
    private static final String KEY = "Radio5356/radio_playlist_158040_130378_5356";
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;
    private Radio5356_PlaylistManager service;

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.startStation(new File("src/main/assets/" + KEY));
        service = Robolectric.buildIntentService(Radio5356_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        Radio5356_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The empty list the screen hands the service before it asks for an expansion. */
    private void startExpanding() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.cacheKey = KEY;
        Radio5356_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(P + "action." + action, null, app, Radio5356_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", filename);
        if (action.equals("EXPAND")) {
            intent.putExtra(X + "FILES_RES_ID", R.array.Radio5356_track_files);
            intent.putExtra(X + "TITLES_RES_ID", R.array.Radio5356_track_titles);
            intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio5356_track_descriptions);
            intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio5356_track_types);
            intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    private Intent load(long maxAge) {
        return intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertLastBroadcast(String action, PlaylistStatus status) {
        assertEquals(P + "broadcast." + action, lastBroadcast().getAction());
        assertEquals(status, PlaylistStatus.valueOf(lastBroadcast().getStringExtra(X + "STATUS")));
        assertEquals(status, Radio5356_PlaylistManager.getStatus(app));
    }

    private void setSavedTime(long timestamp) throws Exception {
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void expandFetchesTheListThroughTheServerAndSavesIt() {
        startExpanding();
        service.onHandleIntent(intent("EXPAND", FILE));

        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(KEY, sent.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Radio5356_PlaylistManager.getStatus(app));
        assertFalse(Radio5356_PlaylistManager.isSavingOrExpanding(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());

        // Two assets, the remote file, the stream, and the three files the server lists.
        Playlist list = Radio5356_PlaylistManager.getCurrentPlaylist();
        assertEquals(KEY, list.folder);
        assertEquals(7, list.size());
        assertTrue(list.getItem(0).isAsset());
        assertEquals("sunrise.mp3", list.getUri(0));
        assertTrue(list.getItem(2).isDownloadable());
        assertEquals(server.url() + "/files/evening.mp3", list.getUri(2));
        assertTrue(list.getItem(3).source.isLive());
        assertEquals(server.url() + "/stream", list.getUri(3));
        assertEquals("evening", list.getItem(4).title);
        assertEquals(server.url() + "/files/evening.mp3", list.getUri(4));
        assertEquals(server.url() + "/files/tides.mp3", list.getUri(6));
        assertTrue(list.getItem(6).isDownloadable());
    }

    @Test
    public void aSavedListLoadsBackTheSame() {
        startExpanding();
        service.onHandleIntent(intent("EXPAND", FILE));
        Playlist saved = Radio5356_PlaylistManager.getCurrentPlaylist();
        saved.order = Playlist.PlaylistOrder.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(3);
        service.onHandleIntent(intent("SAVE", FILE));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

        Radio5356_PlaylistManager.setCurrentPlaylist(null);
        service.onHandleIntent(load(DAY));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Radio5356_PlaylistManager.getStatus(app));
        Playlist loaded = Radio5356_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, loaded.order);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i);
            AudioItem b = loaded.getItem(i);
            assertEquals(a.title + a.description + a.uri + a.source, b.title + b.description + b.uri + b.source);
        }
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndCancelledFiles() throws Exception {
        service.onHandleIntent(load(DAY));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        service.onHandleIntent(intent("LOAD", ""));
        assertLastBroadcast("ERROR", PlaylistStatus.ERROR_LOADING);

        startExpanding();
        service.onHandleIntent(intent("SAVE", FILE));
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

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        service.onHandleIntent(load(DAY));
        assertLastBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        service.onStartCommand(intent("CANCEL", null), 0, 1);
        service.onHandleIntent(load(DAY));
        assertLastBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void expandingFailsWithoutAServerAndStopsWhenCancelled() throws Exception {
        // Nothing listens on a port just freed.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        System.setProperty(Playlist.SERVER_URL_PROPERTY, "http://localhost:" + freePort);
        startExpanding();
        service.onHandleIntent(intent("EXPAND", FILE));
        assertLastBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertFalse(app.getFileStreamPath(FILE).exists());

        // A server that answers only after CANCEL: its list is dropped.
        Thread worker = new Thread(() -> service.onHandleIntent(intent("EXPAND", FILE)));
        try (ServerSocket slow = new ServerSocket(0)) {
            System.setProperty(Playlist.SERVER_URL_PROPERTY, "http://localhost:" + slow.getLocalPort());
            worker.start();
            try (Socket request = slow.accept()) {
                assertTrue(Radio5356_PlaylistManager.isExpanding(app));
                assertTrue(Radio5356_PlaylistManager.isLoadingOrExpanding(app));
                service.onStartCommand(intent("CANCEL", null), 0, 1);
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\na.mp3\nb.mp3\n".getBytes("UTF-8"));
            }
        }
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertLastBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(KEY, lastBroadcast().getStringExtra(X + "PLAYLIST_ID"));
        assertNotNull(Radio5356_PlaylistManager.getCurrentPlaylist());
        assertEquals(0, Radio5356_PlaylistManager.getCurrentPlaylist().size());
    }
}
