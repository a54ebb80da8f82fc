package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The tasks of the track info dialog: a live stream's status page and an asset file's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final String FOLDER = "Radio5356/radio_playlist_158040_130378_5356";

    /** What a PlaybackListener told its listener, in order. */
    private final List<Object> told = new ArrayList<>();

    private final PlaybackListener.PlayerListener recorder = new PlaybackListener.PlayerListener() {
        @Override
        public void onError(String url, int reason) {
            told.add(url + " " + reason);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            told.add(info);
        }
    };

    private void runToEnd(TrackInfoTask task, Object param) throws Exception {
        task.execute(param);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusComesFromTheStationsStatusPage() throws Exception {
        StationServer server = new StationServer(new File("src/main/assets/" + FOLDER), 0);
        try {
            runToEnd(new PlaybackListener(recorder), server.url() + "/stream");
        } finally {
            server.stop();
        }
        assertEquals(1, told.size());
        TrackInfo info = (TrackInfo) told.get(0);
        assertEquals(1, info.online);
        assertEquals(0, info.currentListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(16, info.bitrate);
        assertTrue(info.getSongTitle(), Arrays.asList("evening", "sunrise", "tides").contains(info.getSongTitle()));
    }

    @Test
    public void statusPageThatCannotBeHadOrReadGivesTheStreamUrlThenEmpty() throws Exception {
        final int[] code = new int[1];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/7.html", ex -> {
            byte[] body = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            ex.sendResponseHeaders(code[0], body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        String stream = "http://localhost:" + http.getAddress().getPort() + "/live";
        try {
            code[0] = 404;
            runToEnd(new PlaybackListener(recorder), stream);
            code[0] = 200;
            runToEnd(new PlaybackListener(recorder), stream);
        } finally {
            http.stop(0);
        }
        assertEquals(Arrays.asList(stream + " -3", TrackInfo.empty(), stream + " -1", TrackInfo.empty()), told);
    }

    @Test
    public void assetTagsReachTheListenerWithTheYearOfTheDate() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/sunrise.mp3");
        // Robolectric's MediaMetadataRetriever reads no file: it answers with the tags registered
        // for the data source, here the file's artist and album, and its year as a date.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Radio 5356 Sampler");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20160101T000000");
        final TrackMetadata[] told = new TrackMetadata[1];
        runToEnd(new AssetInfoTask(metadata -> told[0] = metadata), afd);
        assertEquals("Mivorio Radio", told[0].artist);
        assertEquals("Radio 5356 Sampler", told[0].album);
        assertEquals("2016", told[0].year);
        assertEquals("", told[0].genre);
    }
}
