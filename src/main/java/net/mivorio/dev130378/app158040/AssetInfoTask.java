package net.mivorio.dev130378.app158040;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file: execute(AssetFileDescriptor). The listener gets them, or null
 * when the file cannot be read. The descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask {

    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The first parameter must be the asset's descriptor. This task takes it over and closes
        // it.
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed whether or not the read worked.
            RemoteInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        // The metadata is null when reading failed, so the listener must accept null.
        listener.onMetadata((TrackMetadata) metadata);
    }
}
