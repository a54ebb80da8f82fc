package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes a cache map to an index file in the app's private files, in the form that
 * AudioCacheLoader reads, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("net.mivorio.dev130378.app158040.extra.AUDIO_CACHE");
        String result = "net.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.SAVED";
        try {
            // The index is written beside the old one and then put in its place, so a load never
            // reads a half-written index.
            File part = getFileStreamPath(fileName + ".part");
            // Fields are written in the order AudioCacheLoader splits them. A tab or line break
            // inside a source or path would split that line wrongly on load.
            Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(part), "UTF-8"));
            try {
                for (CacheItem item : map.items()) {
                    writer.write(item.source + "\t" + item.path + "\t" + item.saved + "\t"
                            + item.state.name() + "\t" + item.progress + "\n");
                }
            } finally {
                // Closed before the rename, so every buffered line reaches the file first.
                writer.close();
            }
            // A failed rename counts as an error, so SAVED goes out only once the new index is in
            // place.
            if (!part.renameTo(getFileStreamPath(fileName))) {
                throw new IOException("Cannot replace " + fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // ERROR replaces SAVED, and the same file name goes with it.
            result = "net.mivorio.dev130378.app158040.AudioCacheSaver.broadcast.ERROR";
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("net.mivorio.dev130378.app158040.extra.FILENAME", fileName);
        sendBroadcast(done);
    }
}
