/*
 * Drives the track list's download cache through each row's long-click menu, then checks the
 * cache's answers, the row's shown state and the files on disk. Each test starts a StationServer
 * over a private copy of ServiceRunner.STATION's files in a temporary folder, and the saved bytes
 * are compared against that copy. open() and leave() bracket each stretch of screen life, and
 * services.await polls a condition on the cache or audio objects that ServiceRunner exposes.
 * tearDown stops the server and clears the static current playlist, so the next test starts
 * without this test's list.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.mivorio.dev130378.app158040.CacheItem.CacheState;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Radio5356's download cache, used from the tracks' menus as a user uses it. */
@RunWith(RobolectricTestRunner.class)
public class Radio5356CacheTest {
    /**
     * Position of a row in the track list; EVENING is the row whose remote file the tests download
     * and play.
     */
    private static final int EVENING = 2;
    private static final int LIVE = 3;

    /**
     * TemporaryFolder gives each test a fresh directory, removed afterwards, which holds the
     * station's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File station;
    private StationServer server;
    private ServiceRunner services;
    private ActivityController<Radio5356> controller;
    private Radio5356 screen;
    private String evening;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        station = folder.newFolder();
        // Copies each top-level entry of the shared station folder into the temporary folder that
        // the server then serves; the download test later reads the copied evening.mp3 to compare
        // bytes.
        for (File file : ServiceRunner.STATION.listFiles()) {
            Files.copy(file.toPath(), new File(station, file.getName()).toPath());
        }
        server = ServiceRunner.startStation(station);
        // The URL the cache is keyed by: the server's base URL plus /files/evening.mp3.
        evening = server.url() + "/files/evening.mp3";
        services = new ServiceRunner();
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        // The current playlist is held statically by Radio5356_PlaylistManager, so it is reset
        // here or it would carry into the next test.
        Radio5356_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Opens the screen from the home screen and runs the services once; the rows are read only
     * after this.
     */
    private void open() {
        controller = ServiceRunner.openFromHome(Radio5356.class);
        screen = controller.get();
        services.run();
    }

    /** The row's cache state as it shows, or null when it shows none. */
    private String shownState(int position) {
        TextView state = (TextView) ServiceRunner.row(screen, position).findViewById(R.id.row_cache);
        // An invisible state view counts as no state, whatever text it still holds.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : null;
    }

    /** The row's playback mark. */
    private CharSequence mark(int position) {
        return ServiceRunner.row(screen, position).findViewById(R.id.row_state).getContentDescription();
    }

    /** The titles of the row's context menu. */
    private List<String> menu(int position) {
        // The long-click must be handled; the dialog it opens is taken as the newest one
        // ShadowDialog knows.
        assertTrue(ServiceRunner.row(screen, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        // Titles are read from the list's adapter, which holds every item whether or not a row
        // view exists for it.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            titles.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        // Dismissing the menu lets the next long-click's dialog become the latest one.
        menu.dismiss();
        return titles;
    }

    /** Picks the action of this title in the row's context menu. */
    private void pick(int position, int title) {
        // menu() opens and dismisses the menu only to find the index; indexOf gives -1 when the
        // title is not offered, which fails the next assertion.
        int index = menu(position).indexOf(screen.getString(title));
        assertTrue(index >= 0);
        // A second long-click opens a fresh menu, whose item at that index is then clicked.
        ServiceRunner.row(screen, position).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        // Idling the main looper runs what the click posted before the test reads the row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes the activity through pause, stop and destroy, then runs the services; the download
     * test reads the cache index file right after this.
     */
    private void leave() {
        controller.pause().stop().destroy();
        services.run();
    }

    @Test
    public void downloadSavesTheRemoteTrackAndTheReopenedScreenStillShowsIt() throws Exception {
        open();
        pick(EVENING, R.string.cache_menu_download);
        // Right after the pick, before any await, the row already shows Downloading.
        assertEquals("Downloading", shownState(EVENING));
        services.await(() -> services.cache().isSaved(evening));
        assertEquals("Saved", shownState(EVENING));
        File saved = new File(services.cache().getItemPath(evening));
        // The saved file must match the served source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(station, "evening.mp3").toPath()), Files.readAllBytes(saved.toPath()));
        // Once saved, the menu offers Play and Delete download and no longer offers Download.
        assertTrue(menu(EVENING).containsAll(Arrays.asList("Play", "Delete download")));
        assertFalse(menu(EVENING).contains("Download"));

        leave();
        // The cache index sits in the app's private files directory; the entry holds the URL, the
        // saved path and true separated by tabs, followed by further fields.
        String index = new String(Files.readAllBytes(screen.getFileStreamPath("Radio5356_cache.dat").toPath()));
        assertTrue(index.contains(evening + "\t" + saved.getPath() + "\ttrue\t"));
        open();
        assertEquals("Saved", shownState(EVENING));
        // Row 0 was never downloaded, so it shows no cache state.
        assertNull(shownState(0));

        // A saved file that is gone no longer counts as saved.
        leave();
        assertTrue(saved.delete());
        open();
        // Polls until the cache stops reporting the URL as saved; the row then shows no state.
        services.await(() -> !services.cache().isSaved(evening));
        assertNull(shownState(EVENING));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsSaved() throws Exception {
        open();
        pick(EVENING, R.string.cache_menu_download_and_play);
        // Download and play puts nothing in the player until the download is done.
        assertFalse(services.audio().hasTrack());
        services.await(() -> services.audio().isPlaying());
        assertTrue(services.cache().isSaved(evening));
        // The player's current item is the remote URL, not the saved file's path.
        assertEquals(evening, services.audio().getCurrentItem().uri);
        // The track's cache state follows the player.
        services.await(() -> services.cache().getItemStatus(evening) == CacheState.PLAYING);
        assertTrue(menu(EVENING).containsAll(Arrays.asList("Pause", "Stop", "Delete download")));
    }

    @Test
    public void aSavedTrackPlaysFromItsFileWithTheServerStopped() throws Exception {
        open();
        pick(EVENING, R.string.cache_menu_download);
        services.await(() -> services.cache().isSaved(evening));
        // With the server stopped, playback can only come from the saved file, and isStreaming
        // being false confirms it.
        server.stop();
        ServiceRunner.row(screen, EVENING).performClick();
        services.run();
        assertTrue(services.audio().isPlaying());
        assertFalse(services.audio().isStreaming());
        services.await(() -> services.cache().getItemStatus(evening) == CacheState.PLAYING);
        // The row's mark follows the player: Playing, then Paused once the pause button is
        // clicked.
        assertEquals("Playing", mark(EVENING));
        screen.findViewById(R.id.pause).performClick();
        services.await(() -> services.cache().getItemStatus(evening) == CacheState.PAUSED);
        assertEquals("Paused", mark(EVENING));
    }
}
