package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache index file from the app's private files and broadcasts the map it holds. The
 * file has one line for each item: source, path, saved, state and progress, split by tabs. A
 * file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same file name goes out in both LOADED and ERROR, so a receiver can tell which index
        // the answer is for.
        String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(fileName), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A limit of -1 keeps trailing empty fields, so a line whose last columns are
                    // empty still splits into all five.
                    String[] fields = line.split("\t", -1);
                    map.setItemPath(fields[0], fields[1]);
                    map.setItemSaved(fields[0], Boolean.parseBoolean(fields[2]));
                    // An unknown state name, a line with fewer than five fields or a bad progress
                    // number ends the whole load as ERROR, not just that line.
                    CacheItem.CacheState state = CacheItem.CacheState.valueOf(fields[3]);
                    // A download that ran when the index was saved has lost its downloader: it is
                    // queued again, and the screen's cache sync asks for it anew.
                    if (state == CacheItem.CacheState.DOWNLOADING) {
                        // Example: a line with state DOWNLOADING and progress 40 loads as QUEUED
                        // with progress 40.
                        state = CacheItem.CacheState.QUEUED;
                    }
                    map.setItem(fields[0], Integer.parseInt(fields[4]), state);
                }
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            // No index yet: the cache starts empty.
        } catch (IOException | RuntimeException e) {
            // On failure only ERROR is sent. No partial map goes out, and LOADED is not sent.
            e.printStackTrace();
            Intent error = new Intent("net.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("net.mivorio.dev130378.app158040.extra.FILENAME", fileName);
            sendBroadcast(error);
            return;
        }
        Intent loaded = new Intent("net.mivorio.dev130378.app158040.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("net.mivorio.dev130378.app158040.extra.FILENAME", fileName);
        // The map goes as a Parcelable extra, so its listener is not carried over.
        loaded.putExtra("net.mivorio.dev130378.app158040.extra.AUDIO_CACHE", map);
        sendBroadcast(loaded);
    }
}
