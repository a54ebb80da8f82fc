package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import net.mivorio.dev130378.app158040.CacheItem.CacheState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download cache as Android runs it: the cache service is created and bound or handed an
 * intent, and each worker service it starts (loader, saver, downloader) is created and handed
 * that intent. Remote tracks come from a small HTTP server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PKG = "net.mivorio.dev130378.app158040.";
    private static final byte[] TRACK = new byte[100000];

    private final List<CacheState> states = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(TRACK, (byte) 7);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** track.mp3 whole, slow.mp3 a little at a time, page.html as a web page, else 404. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream body = exchange.getResponseBody()) {
            boolean slow = path.equals("/slow.mp3");
            if (slow || path.equals("/track.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, slow ? 0 : TRACK.length);
                for (int i = 0; i < (slow ? 300 : 1); i++) {
                    body.write(TRACK, 0, slow ? 1000 : TRACK.length);
                    body.flush();
                    Thread.sleep(slow ? 20 : 0);
                }
            } else if (path.equals("/page.html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 13);
                body.write("<html></html>".getBytes());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
        service.setListener((fromUri, state) -> states.add(state));
        return service;
    }

    /** Creates the service that was started last and hands it its intent. */
    private <T extends Service> ServiceController<T> start(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits until the worker has handled its intent, then ends it and delivers its broadcasts. */
    private void finish(ServiceController<? extends Service> worker) throws InterruptedException {
        waitFor(() -> shadowOf(worker.get()).getStopSelfId() != 0);
        worker.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void downloadFetchesTrackAndIndexKeepsIt() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = bind(controller);
        cache.queueFile("Radio5356_cache.dat");
        finish(start(AudioCacheLoader.class));
        String url = base + "/track.mp3";

        assertTrue(cache.download(url, false, false));
        finish(start(FileDownloader.class));
        assertEquals(Arrays.asList(CacheState.QUEUED, CacheState.DOWNLOADING, CacheState.DOWNLOADED), states);
        Intent progress = lastBroadcast(PKG + "FileDownloader.broadcast.PROGRESS");
        assertEquals(TRACK.length, progress.getLongExtra(PKG + "extra.PROGRESS_BYTES", 0));
        assertEquals(TRACK.length, progress.getLongExtra(PKG + "extra.TOTAL_BYTES", 0));
        assertTrue(cache.isSaved(url));
        String path = cache.getItemPath(url);
        assertEquals(path, lastBroadcast(PKG + "AudioCache.broadcast.DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH"));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));

        controller.destroy();
        finish(start(AudioCacheSaver.class));
        AudioCacheService again = bind(Robolectric.buildService(AudioCacheService.class).create());
        again.queueFile("Radio5356_cache.dat");
        finish(start(AudioCacheLoader.class));
        assertTrue(again.isSaved(url));
        assertEquals(path, again.getItemPath(url));
    }

    @Test
    public void deleteRemovesFileAndSavedState() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = bind(controller);
        String url = base + "/track.mp3";
        File file = new File(cache.createItemPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);
        cache.setItemPath(url, file.getPath());
        cache.setItemSaved(url, true);

        controller.withIntent(new Intent(PKG + "AudioCache.action.DELETE").putExtra(PKG + "extra.FROM_URI", url))
                .startCommand(0, 1);
        waitFor(() -> !cache.isSaved(url));
        assertFalse(file.exists());
        assertEquals(CacheState.READY, cache.getItemStatus(url));
        assertEquals(url, lastBroadcast(PKG + "AudioCache.broadcast.DELETED").getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class).create());
        String url = base + "/slow.mp3";
        cache.download(url, false, false);
        ServiceController<FileDownloader> downloader = start(FileDownloader.class);
        waitFor(() -> lastBroadcast(PKG + "FileDownloader.broadcast.PROGRESS") != null);
        assertEquals(CacheState.DOWNLOADING, cache.getItemStatus(url));

        cache.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // The worker ends the download and then takes the queued CANCEL before Android ends it.
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 2);
        downloader.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, cache.getItemStatus(url));
        assertFalse(cache.isSaved(url));
        assertArrayEquals(new String[0], new File(cache.getCachePath()).list());
    }

    @Test
    public void errorAnswerAndWebPageEndInErrorWithNoFile() throws Exception {
        AudioCacheService cache = bind(Robolectric.buildService(AudioCacheService.class).create());
        for (String url : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            assertTrue(cache.download(url, false, false));
            finish(start(FileDownloader.class));
            assertEquals(CacheState.ERROR, cache.getItemStatus(url));
            assertFalse(cache.isSaved(url));
            assertFalse(new File(cache.getItemPath(url)).exists());
        }
        assertEquals("Unacceptable content-type.",
                lastBroadcast(PKG + "AudioCache.broadcast.ERROR").getStringExtra(PKG + "extra.FILE"));
    }

    @Test
    public void indexRoundTripsAndMissingIndexLoadsEmpty() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemPath("http://a/1.mp3", "/cache/1.mp3");
        map.setItemSaved("http://a/1.mp3", true);
        map.setItem("http://a/1.mp3", 0, CacheState.DOWNLOADED);
        // A download still running when the index is saved comes back queued, to be asked again
        map.setItem("http://a/2.mp3", 4200, CacheState.DOWNLOADING);
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(PKG + "extra.FILENAME", "Radio5356_cache.dat")
                .putExtra(PKG + "extra.AUDIO_CACHE", map));
        finish(start(AudioCacheSaver.class));
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PKG + "extra.FILENAME", "Radio5356_cache.dat"));
        finish(start(AudioCacheLoader.class));

        AudioCacheMap loaded = lastBroadcast(PKG + "AudioCacheLoader.broadcast.LOADED").getParcelableExtra(PKG + "extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        loaded.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        for (AudioCacheMap copy : new AudioCacheMap[] {loaded, AudioCacheMap.CREATOR.createFromParcel(parcel)}) {
            assertTrue(copy.isSaved("http://a/1.mp3"));
            assertEquals("/cache/1.mp3", copy.getItemPath("http://a/1.mp3"));
            assertEquals(CacheState.DOWNLOADED, copy.getItemStatus("http://a/1.mp3"));
            assertFalse(copy.isSaved("http://a/2.mp3"));
            assertEquals(CacheState.QUEUED, copy.getItemStatus("http://a/2.mp3"));
            assertEquals(4200, copy.getItem("http://a/2.mp3").progress);
        }

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PKG + "extra.FILENAME", "Radio6252_cache.dat"));
        finish(start(AudioCacheLoader.class));
        loaded = lastBroadcast(PKG + "AudioCacheLoader.broadcast.LOADED").getParcelableExtra(PKG + "extra.AUDIO_CACHE");
        assertEquals("Radio6252_cache.dat", lastBroadcast(PKG + "AudioCacheLoader.broadcast.LOADED").getStringExtra(PKG + "extra.FILENAME"));
        assertFalse(loaded.hasItem("http://a/1.mp3"));
    }
}
