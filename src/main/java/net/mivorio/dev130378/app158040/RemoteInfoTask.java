package net.mivorio.dev130378.app158040;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file that is not an asset: execute(String url), an http(s) URL or a path.
 * The listener gets them, or null when the file cannot be read.
 */
final class RemoteInfoTask extends TrackInfoTask {

    private final MetadataListener listener;

    RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The cast runs outside the try, so a non-String parameter throws instead of yielding
        // null.
        String url = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Network URLs go through the overload that takes a header map. The map passed
                // here is empty.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path. TrackMetadata is built before this, so it must take all its
            // values while the retriever is still open.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        // A null result is passed on to the listener unchanged.
        listener.onMetadata((TrackMetadata) metadata);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Released all the same.
        }
    }
}
