package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Does for the tests what Android does for the app's services: creates the playback service and
 * the screens' playlist services, hands the playback and cache services' binders to the screens that
 * bind them, and hands each service the intents started for it. The cache service lives while a
 * screen is bound (the screens are its only clients); the downloader works on its own thread
 * until it has handled its last intent. Background tasks (AsyncTask) run at once on the thread
 * that starts them, so what the screens show does not hang on thread timing. Robolectric's
 * MediaPlayer plays an item for a set time when its source can be had: an asset of the app, a
 * saved copy in the download cache, or an address that its server answers.
 */
final class ServiceRunner {
    /** How long a file plays; a live stream plays for an hour. */
    static final int TRACK_MS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /** The screens' playlist services, by class name, each created on its first intent. */
    private final Map<String, IntentService> managers = new HashMap<>();
    private final AudioCacheLoader cacheLoader = Robolectric.buildIntentService(AudioCacheLoader.class).create().get();
    private final AudioCacheSaver cacheSaver = Robolectric.buildIntentService(AudioCacheSaver.class).create().get();
    private ServiceController<AudioCacheService> cache;
    private boolean cacheBound;
    private ServiceController<FileDownloader> downloader;
    private int lastDownload;
    private final Set<String> registered = new HashSet<>();
    /** The actions handed to the playlist service, such as LOAD. */
    final List<String> managerActions = new ArrayList<>();
    private int startId;

    /** Radio5356's asset folder, whose files the stand-in server serves in the tests. */
    static final File STATION = new File("src/main/assets/Radio5356/radio_playlist_158040_130378_5356");

    /** Starts the stand-in server on the folder, on a free port, and points the app's lists at it. */
    static StationServer startStation(File folder) throws IOException {
        // Port 0 lets the system pick a free port.
        StationServer server = new StationServer(folder, 0);
        // The app's lists read their server address from this property.
        System.setProperty(Playlist.SERVER_URL_PROPERTY, server.url());
        return server;
    }

    /** Stops the server and takes the app's lists off it. */
    static void stopStation(StationServer server) {
        System.clearProperty(Playlist.SERVER_URL_PROPERTY);
        server.stop();
    }

    /** Picks the screen's entry on the home screen, as a user would, and sets up the screen opened. */
    static <T extends Activity> ActivityController<T> openFromHome(Class<T> screen) {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The home list's position of the screen is its index in the array of class names.
        int entry = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(screen.getName());
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, entry, entry);
        // Built from the intent the home screen started, so the screen gets its extras.
        return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Lays the screen out in a 480 x 560 window. */
    static void layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 560);
    }

    /** The row of the screen's list at the position, scrolled to and laid out. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        layOut(screen);
        // A view holder exists only for a row that is laid out, hence the scroll and layout first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    ServiceRunner() {
        // Background tasks run at once on the calling thread, so what a screen shows does not hang
        // on thread timing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every bind to AudioService gets this one binder, taken with player type 3.
        Intent bind = new Intent("net.mivorio.dev130378.app158040.audio.action.START")
                .putExtra("net.mivorio.dev130378.app158040.extra.PLAYER_TYPE", 3);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(bind));
        createCache();
    }

    private void createCache() {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        Intent bind = new Intent("net.mivorio.dev130378.app158040.AudioCache.action.START", null, app, AudioCacheService.class);
        // This binder is handed only to binds that match this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.get().onBind(bind));
    }

    AudioCacheService cache() {
        return cache.get();
    }

    AudioService audio() {
        return audio.get();
    }

    /** Runs the main thread and the started services until nothing is left to do. */
    void run() {
        // Posted work may start services, so the main thread runs first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while (true) {
            // As in Android, the downloader stops only when it stops itself with the id of its
            // latest start.
            if (downloader != null && shadowOf(downloader.get()).getStopSelfId() == lastDownload) {
                downloader.destroy();
                downloader = null;
                shadowOf(Looper.getMainLooper()).idle();
            }
            boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
            // When the last connection goes, the cache service is destroyed and a new one is made
            // for the next bind.
            if (cacheBound && !bound) {
                cache.destroy();
                createCache();
            }
            cacheBound = bound;
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                break;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                // Sources are registered before the command, so the player can take them when told
                // to play.
                registerMedia(audio.get().getPlaylist());
                // Start ids only grow, and are shared with the downloader.
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (service.endsWith("_PlaylistManager")) {
                // Keeps only the action's last part, such as LOAD.
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // One service per class, kept across intents.
                handle(managers.computeIfAbsent(service, ServiceRunner::createManager), intent);
            } else if (service.equals(AudioCacheLoader.class.getName())) {
                cacheLoader.onHandleIntent(intent);
            } else if (service.equals(AudioCacheSaver.class.getName())) {
                cacheSaver.onHandleIntent(intent);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                // A new service for each intent.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (service.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                // lastDownload holds the id of the latest start.
                downloader.withIntent(intent).startCommand(0, lastDownload = ++startId);
            }
            // Lets what the service posted run before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the services until the condition holds, waiting for their worker threads; fails after 5 s. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries, 10 ms apart: about 5 s in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets time pass, then runs what is left. */
    void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        run();
    }

    private static IntentService createManager(String name) {
        try {
            return Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the intent to the service's worker, as IntentService does. */
    private static void handle(IntentService service, Intent intent) {
        try {
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void registerMedia(Playlist playlist) {
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // A live stream plays for 3600000 ms, one hour.
            MediaInfo info = new MediaInfo(item.source.isLive() ? 3600000 : TRACK_MS, 0);
            // The saved copy is checked on every call, not only the first, since it may be saved
            // after its item was first seen.
            String saved = new AudioCacheMap().createItemPath(item.uri);
            if (!item.isAsset() && new File(saved).isFile()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved), info);
            }
            // Each address is registered once, however often the list is handed over.
            if (!registered.add(item.uri)) {
                continue;
            }
            if (item.isAsset()) {
                // Assets are opened from the playlist's folder.
                try (AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), info);
                } catch (IOException e) {
                    // Not in the app: the player cannot take it.
                }
            } else if (answers(item.uri)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), info);
            }
        }
    }

    private static boolean answers(String url) {
        try {
            // A real request to the address; only a 200 counts, and the connect wait is capped at
            // 2 s.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            try {
                return connection.getResponseCode() == 200;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
