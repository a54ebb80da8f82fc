/*
 * Opens the track info dialog from a row's long-click menu and checks what it shows for a live
 * stream, a bundled asset and a remote file, and how it survives a recreated activity. trackInfo
 * picks the first menu item, expects a ProgressDialog, waits up to ten seconds on the screen's
 * trackInfoTask if one exists, runs the services and returns the newest dialog. Tags come from
 * Robolectric's MediaMetadataRetriever shadow, registered per data source before the dialog opens,
 * while the live stream's status is fetched over HTTP from the server. After a recreate, the tests
 * show dialogs 2 and 3 again by hand.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Radio5356's track info dialog, opened from a row's menu on the screen picked on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio5356TrackInfoTest {

    /**
     * The playlist's asset folder: the server serves it from the source tree, and the screen reads
     * it from the app's assets.
     */
    private static final String FOLDER = "Radio5356/radio_playlist_158040_130378_5356";
    /** The rows of the list: two assets, a remote file, the live stream. */
    private static final int ASSET = 0;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;

    private StationServer server;
    private ServiceRunner services;
    private ActivityController<Radio5356> controller;
    private Radio5356 screen;

    @Before
    public void setUp() throws Exception {
        // Serves the same asset folder the app bundles, so the remote row and the live stream are
        // backed by these files.
        server = ServiceRunner.startStation(new File("src/main/assets/" + FOLDER));
        services = new ServiceRunner();
        controller = ServiceRunner.openFromHome(Radio5356.class);
        screen = controller.get();
        services.run();
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        Radio5356_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Picks Track info in the row's menu and waits for what it fetches; returns the dialog then shown. */
    private Dialog trackInfo(int position) throws Exception {
        assertTrue(ServiceRunner.row(screen, position).performLongClick());
        // Item 0 of the row's menu is Track info.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TrackInfoTask task = screen.trackInfoTask;
        // The wait happens only if the screen started a fetch; with a null task there is nothing
        // to wait for.
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        services.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view reads as null, which assertTags expects for a missing status line.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsItsStatusAndTheSongOnAir() throws Exception {
        Dialog dialog = trackInfo(LIVE);
        String nl = System.getProperty("line.separator");
        // The title block holds the stream's title, then a blank line, then the song on air, which
        // may be any of the three station files.
        String[] title = text(dialog, R.id.title_text).split(nl + nl);
        assertEquals("Radio 5356 live", title[0]);
        assertTrue(title[1], Arrays.asList("evening", "sunrise", "tides").contains(title[1]));
        assertEquals(String.join(nl, "The stream is on air", "Listeners: 0 now (0 unique)", "Peak listeners: 0",
                "Listener limit: 32", "Bitrate: 16 kbit/s"), text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals("The radio's live stream.", text(dialog, R.id.description_text));
    }

    /**
     * Robolectric's MediaMetadataRetriever reads no file: it answers with the tags registered for
     * the data source. (Robolectric's activity prepares a dialog only when it first creates it, so
     * each file is asked for in a test of its own.)
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(Dialog dialog, String title, String artist, String album, String year) {
        // Compares all five fields at once; a file has no status line, so the last field is null.
        assertEquals(Arrays.asList(title, artist, album, year, null), Arrays.asList(text(dialog, R.id.title_text),
                text(dialog, R.id.artist_text), text(dialog, R.id.album_text), text(dialog, R.id.year_text),
                text(dialog, R.id.shoutcast_text)));
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        // The screen opens the asset anew: its descriptor is told by where the file starts in the app.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // openFd gives the asset's offset and length; the tags are registered under the source
        // built from them before the dialog opens.
        try (AssetFileDescriptor afd = screen.getAssets().openFd(FOLDER + "/sunrise.mp3")) {
            tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    "Mivorio Radio", "Radio 5356 Sampler", "2016");
        }
        assertTags(trackInfo(ASSET), "Sunrise", "Mivorio Radio", "Radio 5356 Sampler", "2016");
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception {
        // Tags are registered under the remote URL that the screen hands the retriever.
        tag(DataSource.toDataSource(server.url() + "/files/evening.mp3"), "Evening Choir", "Dusk", "2017");
        Dialog dialog = trackInfo(REMOTE);
        assertTags(dialog, "Evening", "Evening Choir", "Dusk", "2017");
        assertEquals("A two-note chime from the radio's server.", text(dialog, R.id.description_text));
    }

    @Test
    public void aStatusPageThatCannotBeReadIsNotAskedForAgain() throws Exception {
        // The station goes; a server that knows no status page takes its address.
        int port = new URL(server.url()).getPort();
        server.stop();
        AtomicInteger asked = new AtomicInteger();
        // Binds the freed port on the loopback address so the screen's request for /7.html reaches
        // this server, which counts the calls and answers with a plain page instead of a status.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        other.createContext("/7.html", ex -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        try {
            Dialog dialog = trackInfo(LIVE);
            assertEquals("Radio 5356 live", text(dialog, R.id.title_text));
            assertEquals(null, text(dialog, R.id.shoutcast_text));
            // The unreadable page leaves the title plain and hides the status line; the screen
            // records the stream's URL in lastBadHtml.
            assertEquals(server.url() + "/stream", screen.lastBadHtml);
            // button1 is the dialog's positive button, and clicking it closes the dialog.
            dialog.findViewById(android.R.id.button1).performClick();
            services.run();
            assertFalse(dialog.isShowing());

            // Opening the info again does not ask the page a second time, so the counter stays at
            // one.
            trackInfo(LIVE);
            assertEquals(1, asked.get());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void theDialogOutlivesARecreatedScreenWithItsScrollPosition() throws Exception {
        Dialog dialog = trackInfo(LIVE);
        String shown = text(dialog, R.id.shoutcast_text);
        ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 40);

        controller.recreate();
        screen = controller.get();
        // Android shows again the dialogs a recreated activity had open (onCreateDialog, then
        // onPrepareDialog); Robolectric's activity keeps no record of them, so the test does that.
        screen.showDialog(2);
        services.run();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The shown-again dialog has the same status text and the same scroll offset as before.
        assertEquals(shown, text(dialog, R.id.shoutcast_text));
        assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void anAssetsTrackInfoRestoredBeforeTheListIsBackShowsItsTitle() throws Exception {
        // Picks Track info for the asset and recreates the activity at once, without waiting for
        // the fetch.
        assertTrue(ServiceRunner.row(screen, ASSET).performLongClick());
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        controller.recreate();
        screen = controller.get();
        // Android shows the progress dialog again at once, before the playlist service has
        // handed back the list.
        screen.showDialog(3);
        // Even though the dialog is shown before the list is back, after the services run it holds
        // the asset's title, Sunrise.
        services.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sunrise", text(dialog, R.id.title_text));
    }
}
