/*
 * Drives the download cache service and its worker services under Robolectric, with a local HTTP
 * server started before each test and stopped after it. A test builds or binds the cache service,
 * calls it, and then for each worker the app queued with startService calls start() to run that
 * worker's onCreate and onStartCommand with the queued intent. It then calls finish() to wait for
 * the worker to stop itself, destroy it and drain the main looper so its broadcasts get recorded.
 * lastBroadcast() then reads the newest recorded broadcast of an action, so start and finish must
 * run before any assertion on broadcasts.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import net.mivorio.dev130378.app158040.CacheItem.CacheState;
import net.mivorio.dev130378.app158040.standin.StationServer;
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
 * The download cache's rules that no screen reaches, as Android runs it: the cache service is
 * created and bound or handed an intent, and each worker service it starts (loader, saver,
 * downloader) is created and handed that intent; files come from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are built by appending to this prefix, so it must keep its trailing
     * dot.
     */
    private static final String PKG = "net.mivorio.dev130378.app158040.";

    private Application app;
    private StationServer server;

    @Before
    public void setUp() throws IOException {
        // Storage is reported as mounted before any service is built, so code that checks the
        // storage state sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // A fresh server for each test; its url() is the base of every address the tests download.
        server = ServiceRunner.startStation(ServiceRunner.STATION);
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
    }

    /** Creates the service that was started last and hands it its intent. */
    private <T extends Service> ServiceController<T> start(Class<T> type) {
        // getNextStartedService takes the oldest queued intent off the queue, so each call
        // consumes one startService call; the class check fails the test if a different worker was
        // queued first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Flags 0 and startId 1: each worker here gets exactly one command.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits until the worker has handled its intent, then ends it and delivers its broadcasts. */
    private void finish(ServiceController<? extends Service> worker) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds; getStopSelfId stays 0 until the
        // worker calls stopSelf, so the loop ends as soon as the worker reports its intent
        // handled, and on timeout the test goes on and the assertions report the failure.
        for (int i = 0; i < 500 && shadowOf(worker.get()).getStopSelfId() == 0; i++) {
            Thread.sleep(10);
        }
        worker.destroy();
        // Broadcasts sent from the worker are posted to the main looper and are recorded only once
        // it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        // Keeps overwriting on each match so the newest one wins; stays null when none was sent,
        // so a missing broadcast fails in the caller on the null intent.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void aWebPageIsRefusedByItsContentTypeAndLeavesNoFile() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder's serviceRef holds the running service, which gives the test direct calls
        // without a connection callback.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(
                new Intent(app, AudioCacheService.class))).serviceRef.get();
        // The status page is served as an HTML page, which is what the downloader must refuse by
        // its content type.
        String url = server.url() + "/7.html";
        // True only says the download was accepted; the fetch itself runs in the FileDownloader
        // worker started next.
        assertTrue(cache.download(url, false, false));
        finish(start(FileDownloader.class));
        // After the refusal the item stays in the map as ERROR, is not marked saved, and no
        // partial file remains at its path.
        assertEquals(CacheState.ERROR, cache.getItemStatus(url));
        assertFalse(cache.isSaved(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
        Intent error = lastBroadcast(PKG + "AudioCache.broadcast.ERROR");
        assertEquals("Unacceptable content-type.", error.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
        assertEquals(url, error.getStringExtra(PKG + "extra.FILE"));
    }

    @Test
    public void aDownloadRunningWhenTheIndexIsSavedLoadsBackQueued() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        String url = server.url() + "/files/tides.mp3";
        // Progress 4200 is recorded while the item is still in the DOWNLOADING state, as if the
        // index were saved mid-download.
        map.setItem(url, 4200, CacheState.DOWNLOADING);
        // The saver writes the map under this file name and the loader below reads the same name
        // back, so the two must match.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(PKG + "extra.FILENAME", "Radio5356_cache.dat")
                .putExtra(PKG + "extra.AUDIO_CACHE", map));
        finish(start(AudioCacheSaver.class));
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PKG + "extra.FILENAME", "Radio5356_cache.dat"));
        finish(start(AudioCacheLoader.class));

        // The loaded map arrives only as an extra of the loader's LOADED broadcast.
        AudioCacheMap loaded = lastBroadcast(PKG + "AudioCacheLoader.broadcast.LOADED").getParcelableExtra(PKG + "extra.AUDIO_CACHE");
        assertFalse(loaded.isSaved(url));
        // A DOWNLOADING item comes back QUEUED, not saved, with its progress of 4200 kept.
        assertEquals(CacheState.QUEUED, loaded.getItemStatus(url));
        assertEquals(4200, loaded.getItem(url).progress);
    }
}
