/*
 * Keeps an in-memory map of audio cache items keyed by source URI, answers every CacheSession call
 * from that map, and delegates slow work to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services by intent. Their results come back as broadcasts to three receivers,
 * which are registered in onCreate and unregistered in onDestroy; they update item states and
 * rebroadcast results under AudioCache actions. Shared string fields link each result to the save
 * or load request in flight. queueFile switches cache files in a fixed order: it saves the loaded
 * map first, and the saver receiver then loads the queued file.
 */
package net.mivorio.dev130378.app158040;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheSession query or setter is passed to the current cache field; once that field is null,
 * the call returns a neutral default or does nothing instead of throwing.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * These three stay null until onCreate registers them and go back to null in onDestroy, so the
     * null checks keep any receiver from being registered or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * saveFileName and loadFileName name the save or load in flight, or hold "" when there is
     * none; a receiver drops any result whose FILENAME differs. loadedFileName names the file the
     * current map came from; it changes only on LOADED. While it is "", onDestroy's save does
     * nothing, because saveCache skips empty names.
     */
    private String saveFileName, loadFileName, loadedFileName = "";
    private boolean saving, loading;
    /**
     * A file that queueFile wants loaded once the running save of the old map finishes; "" means
     * nothing is waiting.
     */
    private String pendingFileName = "";
    /**
     * Replaced as a whole when a load succeeds and set to null in onDestroy, after which the
     * delegating methods fall back to their defaults.
     */
    private CacheSession cache = new AudioCacheMap();
    /**
     * Outside listener, set through setListener; it gets each status change after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private CacheSession.Listener listener;
    private final Handler handler = new Handler();

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service, so clients can call its
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A new map is created whenever the field is null or holds the shared EMPTY instance, so
        // the listener below is never attached to that shared object.
        if (cache == null
                || cache == AudioCacheMap.EMPTY) {
                    cache = new AudioCacheMap();
        }
        // Forwards each status change from the map as a broadcast and then to the outside
        // listener. The loader receiver attaches the same wrapper again whenever it swaps in a
        // loaded map.
        cache.setListener(new CacheSession.Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
                broadcastStatusChange(fromUri, cacheState);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, cacheState);
                }
            }
        });
        if (downloaderReceiver==null) {
            // Listens for the four downloader result actions; each one the receiver handles is
            // keyed by FROM_URI.
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev130378.app158040.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev130378.app158040.FileDownloader.broadcast.ERROR");
            // The DEFAULT category matches the category the sending intents add, as the broadcasts
            // built in this class do.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state is reset only when the receiver is freshly registered, so a repeated
                // onCreate leaves a running save alone.
                saving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED exists only from API 33 (TIRAMISU), so older versions use the
     * two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Turns downloader broadcasts into item states. It acts only on URIs found in the current map,
     * so results for items absent from a map loaded meanwhile are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The same URI and target path are passed on under the AudioCache DOWNLOADING
                    // action for UI listeners.
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("net.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.TO_PATH");
                    // Saved is set before the status, so anything that reacts to the DOWNLOADED
                    // status finds the item already marked saved.
                    cache.setItemSaved(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY goes out from download() and comes back unchanged from the
                    // downloader, so it is passed straight on.
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("net.mivorio.dev130378.app158040.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && cache.hasItem(fromUri)) {
                    // A cancel only changes the status; the listener wrapper sends the matching
                    // STATUS_CHANGE broadcast.
                    cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("net.mivorio.dev130378.app158040.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && cache.hasItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMs = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast names the message and the URI; without
                    // one, broadcastError sends the generic form with an empty FILE.
                    if (errorMs
                            != null
                            && errorMs.length() > 0) {
                        // The message is passed on under the ERROR_MESSAGE extra and the URI under FILE.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE", errorMs);
                        errorIntent.putExtra("net.mivorio.dev130378.app158040.extra.FILE", fromUri);
                        sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Whatever a save ends with (saved, cancelled or error), this receiver clears the save state
     * and starts loading any file that queueFile left pending, so a file switch goes on even after
     * a failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
                // Requiring the name to match saveFileName drops results from saves that a later
                // saveCache call has replaced.
                if (fileName != null
                        && fileName.equals(saveFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    saveFileName = "";
                    if ( pendingFileName != null
                            && pendingFileName.length()>0 ) {

                        // loadCache clears pendingFileName itself when the names match; the
                        // clearing after it also covers the case where loadCache skips the file
                        // because that load is already running.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(saveFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    saveFileName = "";
                    if ( pendingFileName != null
                            && pendingFileName.length()>0 ) {

                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(saveFileName)) {
                    broadcastError();
                    saving = false;
                    saveFileName = "";
                    if ( pendingFileName != null
                            && pendingFileName.length()>0 ) {

                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Swaps in the map that AudioCacheLoader read from disk and reports load results. Cancel and
     * error leave the previous map and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(loadFileName)) {
                    // Later saves from onDestroy and queueFile write back to this name.
                    loadedFileName = fileName;
                    // The parceled extra replaces the whole map, and the wrapper below is attached
                    // to it as in onCreate.
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev130378.app158040.extra.AUDIO_CACHE");
                    // The file may also have been queued while this load ran; the load has now
                    // done that work, so the queued entry is cleared.
                    if ( fileName.equals(pendingFileName) ) {
                        pendingFileName = "";
                    }
                    cache.setListener(new CacheSession.Listener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
                            broadcastStatusChange(fromUri, cacheState);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, cacheState);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadFileName = "";
                }
            }
            else if ("net.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadFileName = "";
                }
            }
            else if ("net.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
                if (fileName != null
                        && fileName.equals(loadFileName)) {
                    broadcastError();
                    loading = false;
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Unregisters the receivers, then saves the map under loadedFileName, and only then drops the
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing saveFileName here keeps the final saveCache call from being skipped as a
            // repeat of a save still in flight.
            saving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }
        // This must come before cache is set to null, because saveCache returns early when cache
        // is null. Its SAVED result is not received here, since the receiver is already
        // unregistered.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Starts an asynchronous load unless the name is null or empty, cache is null, or the same
     * file is already loading. A different name replaces loadFileName, so the earlier load's
     * result is dropped: with "a" loading, loadCache("b") sets loadFileName to "b", and a later
     * LOADED for "a" does not match.
     */
    final void loadCache(String fileName) {
        if (fileName != null) {
            if (fileName.length()>0) {
                if (cache != null) {
                    if (!fileName.equals(loadFileName)) {

                        Intent intent = new Intent(this, AudioCacheLoader.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.FILENAME", fileName);
                        loading = true;
                        loadFileName = fileName;
                        startService(intent);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a parceled copy of the current map to AudioCacheSaver. The cast requires cache to be
     * an AudioCacheMap. The same guards as loadCache apply, so a second request for a file that is
     * already saving does nothing.
     */
    private void saveCache(String fileName) {
        if (fileName != null) {
            if (fileName.length()>0) {
                if (cache != null) {
                    if (!fileName.equals(saveFileName)) {
                        Intent intent = new Intent(this, AudioCacheSaver.class);
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                        intent.putExtra("net.mivorio.dev130378.app158040.extra.FILENAME", fileName);
                        saving = true;
                        saveFileName = fileName;
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * SAVE_CACHE and LOAD_CACHE fall back to the default file name when FILENAME is missing or
     * empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev130378.app158040.AudioCache.action.START")) {
        } else if (action.equals("net.mivorio.dev130378.app158040.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
            if ( fileName == null
                    || fileName.length()==0 ) {
                fileName = "net.mivorio.dev130378.app158040_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("net.mivorio.dev130378.app158040.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
            if ( fileName == null
                    || fileName.length()==0 ) {
                fileName = "net.mivorio.dev130378.app158040_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("net.mivorio.dev130378.app158040.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev130378.app158040.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("net.mivorio.dev130378.app158040.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: the system does not restart the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fromUri, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name string, for example "DOWNLOADED", so receivers
        // compare names, not enum values.
        intent.putExtra("net.mivorio.dev130378.app158040.extra.STATUS", cacheState.name());
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that is not tied to any item.
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Each delegating method from here down checks cache first, because cache is null after
     * onDestroy and has not been set by any other path.
     */
    @Override
    public final boolean hasItem(String fromUri) {
        if ( cache != null ) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isSaved(String fromUri) {
        if ( cache != null ) {
            return cache.isSaved(fromUri);
        }
        return false;
    }

    @Override
    public final String getCachePath() {
        if ( cache != null ) {
            return cache.getCachePath();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if ( cache != null ) {
            return cache.getItem(fromUri);
        }
        // With no map, getItem returns the empty item, not null.
        return CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String fromUri) {
        if ( cache != null ) {
            return cache.getItemStatus(fromUri);
        }
        // NONE is the status reported for any URI while no map exists.
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        if ( cache != null ) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemSource(String fromUri) {
        if ( cache != null ) {
            return cache.getItemSource(fromUri);
        }
        return "";
    }

    @Override
    public final String createItemPath(String fromUri) {
        if ( cache != null ) {
            return cache.createItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemPath(String fromUri, String toPath) {
        if ( cache != null ) {
            cache.setItemPath(fromUri, toPath);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState cacheState) {
        if ( cache != null ) {
            cache.setItemStatus(fromUri, cacheState);
        }
    }

    @Override
    public final void setItemSaved(String fromUri, boolean saved) {
        if ( cache != null ) {
            cache.setItemSaved(fromUri, saved);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if ( cache != null ) {
            cache.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItem(String fromUri, int progress, CacheItem.CacheState cacheState) {
        if ( cache != null ) {
            cache.setItem(fromUri, progress, cacheState);
        }
    }

    @Override
    public final void setListener(CacheSession.Listener cacheListener) {
        listener = cacheListener;
    }

    /**
     * Returns true when the item is served from cache or a download has been started, and false
     * when cache is null, the URI is null or empty, or storage is unavailable. A saved item whose
     * file is gone falls through to a fresh download.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if ( cache == null ) {
            return false;
        }
        if ( fromUri == null
                || fromUri.length()==0 ) {
            return false;
        }
        if (!overwrite) {
            if ( cache.isSaved(fromUri) ) {
                final String toPath = cache.getItemPath(fromUri);
                File file = new File(toPath);
                if ( file.exists() ) {
                    // The file is still on disk, so the item goes straight to READY and listeners
                    // get ALREADY_IN_CACHE, and no download is started.
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath, autoplay);
                    return true;
                }
            }
        }
        boolean storageState =  StorageUtils.isStorageAvailable();
        if ( !storageState ) {
            return false;
        }
        // The status goes to QUEUED before the downloader starts; its DOWNLOADING broadcast moves
        // it on from there.
        cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
        final File outputDir = new File(cache.getCachePath());
        // The cache directory is created first, because createItemPath only builds a path and the
        // downloader writes into that directory.
        outputDir.mkdirs();
        final String toPath = cache.createItemPath(fromUri);
        cache.setItemPath(fromUri, toPath);

        //Download the file to local storage first.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
        // The path is read back from the map just after it was stored, so the downloader gets the
        // value the map holds.
        intent.putExtra("net.mivorio.dev130378.app158040.extra.TO_PATH", cache.getItemPath(fromUri));
        intent.putExtra("net.mivorio.dev130378.app158040.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", autoplay);
        // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
        // whether the cached copy above is reused.
        intent.putExtra("net.mivorio.dev130378.app158040.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // The downloader is told not to accept text/html as the content type of a download.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("net.mivorio.dev130378.app158040.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        return true;
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.TO_PATH", toPath);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.TO_PATH", toPath);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sends a cancel to FileDownloader only for an item whose status is DOWNLOADING; null, empty,
     * unknown or finished items are ignored. The outcome comes back as a CANCELLED broadcast to
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if ( cache == null ) {
            return;
        }
        if ( fromUri == null
                || fromUri.length()==0 ) {
            return;
        }
        CacheItem.CacheState state = cache.getItemStatus(fromUri);
        if ( state == CacheItem.CacheState.QUEUED ) {
            // Queued items are left alone; only running downloads are cancelled.
        } else if ( state == CacheItem.CacheState.DOWNLOADING ) {
            final Intent downloadService = new Intent(
                    "net.mivorio.dev130378.app158040.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            downloadService.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
            startService(downloadService);
        }
    }

    /**
     * Returns false when cache is null, the URI is empty, storage is unavailable, or the item is
     * not saved. Otherwise it returns true before the background delete finishes; its outcome
     * arrives later as DELETED or ERROR. A saved item with an empty path also returns true without
     * any change.
     */
    public final boolean deleteItem(final String fromUri) {
        if ( cache == null ) {
            return false;
        }
        if ( fromUri == null
                || fromUri.length()==0 ) {
            return false;
        }
        final boolean storageState =  StorageUtils.isStorageAvailable();
        if ( !storageState ) {
            return false;
        }
        if ( cache.isSaved(fromUri) ) {
            final String path = cache.getItemPath(fromUri);
            if ( path != null
                    && path.length()>0 ) {
                File file = new File(path);
                if ( file.exists() ) {
                    //Delete the given file from storage.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success)
                            {
                                // The service's own setters are used because they recheck cache,
                                // which may already be null by the time this callback runs.
                                AudioCacheService.this.setItemSaved(fromUri, false);
                                AudioCacheService.this.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else
                            {
                                // The error text comes from a string resource, with the path
                                // filled in.
                                String errMsg = getString(R.string.unable_to_delete_file, path);
                                broadcastError(errMsg, fromUri);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // A saved file that is already gone from disk is marked unsaved and READY
                    // right away, with no DELETED broadcast.
                    cache.setItemSaved(fromUri, false);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reports a finished delete with the item's URI and the path of the removed file.
     */
    private void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError() but with a message and the item's URI;
     * FileDownloaderReceiver sends the same fields for download errors.
     */
    private void broadcastError(String errorString, String fromUri) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev130378.app158040.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE", errorString);
        intent.putExtra("net.mivorio.dev130378.app158040.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Switches the service to another cache file. With nothing loaded yet, it loads the file
     * directly. With "a.dat" loaded, queueFile("b.dat") sets pendingFileName to "b.dat" and saves
     * "a.dat", and the saver receiver then calls loadCache("b.dat"). Queuing the file that is
     * already loaded only clears any pending entry.
     */
    public final void queueFile(String fileName) {
        if ( fileName.length()>0 ) {
            if (loadedFileName == null
                    || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else {
                // Save the current cache first; the pending file is loaded once saving ends.
                if (!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }
}
