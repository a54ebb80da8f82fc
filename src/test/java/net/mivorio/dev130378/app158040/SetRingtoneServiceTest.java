package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SetRingtoneService, started with the intent Radio5356 sends for an item of its list. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The prefix of the service's extras and of the broadcast actions it sends.
     */
    private static final String P = "net.mivorio.dev130378.app158040.SetRingtoneService.";
    private static final String KEY = "Radio5356/radio_playlist_158040_130378_5356";

    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Mounted here so that only the test that removes storage meets the no-storage error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ServiceRunner.startStation(new File("src/main/assets/" + KEY));
        // The tests use item 0 as an asset (sunrise.mp3), item 2 as a remote file titled Evening,
        // and item 3 as a live stream.
        playlist = new Playlist.PlaylistExpander(KEY, "Radio 5356").withResources(app, R.array.Radio5356_track_files,
                R.array.Radio5356_track_titles, R.array.Radio5356_track_descriptions, R.array.Radio5356_track_types).build();
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
    }

    /** Starts the service as the screen does and returns the action it broadcast. */
    private String setAsSound(int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper runs what the service posted to it, so the checks that follow see
        // its toast and broadcast.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // The broadcast must be limited to the app's own package.
        assertEquals(app.getPackageName(), last.getPackage());
        return last.getAction();
    }

    /** The default sound of the type is a MediaStore entry of that kind holding the bytes. */
    private void assertDefault(int type, String flag, String title, byte[] bytes) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] columns = {MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, null)) {
            c.moveToFirst();
            assertEquals(title, c.getString(0));
            for (int i = 1; i < columns.length; i++) {
                // Exactly one flag column must be 1, the one named by flag, and the column name is
                // the failure message; for TYPE_ALARM, IS_ALARM must be 1 and IS_RINGTONE and
                // IS_NOTIFICATION 0.
                assertEquals(columns[i], columns[i].equals(flag) ? 1 : 0, c.getInt(i));
            }
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    private byte[] asset(String name) throws IOException {
        return Files.readAllBytes(new File("src/main/assets/" + KEY + "/" + name).toPath());
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception {
        assertEquals(P + "RINGTONE_SET", setAsSound(0, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Sunrise is now the ringtone", ShadowToast.getTextOfLatestToast());
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Sunrise", asset("sunrise.mp3"));
    }

    @Test
    public void aRemoteFileComesFromItsCachedCopyElseFromItsServer() throws Exception {
        // While the server runs and no copy is cached, item 2 is fetched from the server, so the
        // sound holds evening.mp3's bytes.
        assertEquals(P + "RINGTONE_SET", setAsSound(2, RingtoneManager.TYPE_NOTIFICATION));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Evening", asset("evening.mp3"));

        // The cache's file for the URI, as the download cache names it.
        File cached = new File(new AudioCacheMap().createItemPath(playlist.getUri(2)));
        // Creates the cache folders so that the write below can succeed.
        cached.getParentFile().mkdirs();
        // Another file's bytes are put in the cache, so the check can tell the cached copy from
        // the server's file.
        byte[] copy = asset("tides.mp3");
        Files.write(cached.toPath(), copy);
        // With the server stopped, the cached copy is the only source left for item 2.
        server.stop();
        assertEquals(P + "RINGTONE_SET", setAsSound(2, RingtoneManager.TYPE_ALARM));
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Evening", copy);
    }

    @Test
    public void aLiveStreamOrMissingStorageOrAnUnreachableFileIsAnError() {
        // A live stream is refused before any fetch is tried.
        assertEquals(P + "ERROR", setAsSound(3, RingtoneManager.TYPE_RINGTONE));
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());

        server.stop();
        // The server is stopped and this test writes no cached copy, so the remote item cannot be
        // had.
        assertEquals(P + "ERROR", setAsSound(2, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());

        // Without external storage even an asset fails, and no default notification sound is left
        // set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(P + "ERROR", setAsSound(0, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
