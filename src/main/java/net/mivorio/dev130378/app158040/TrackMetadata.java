package net.mivorio.dev130378.app158040;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file lacks is "".
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String year;
    final String genre;

    /** Reads the tags of the file the retriever has been given. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the file lacks; tag turns that into "".
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Trimmed, so a tag of only spaces also comes out as "".
        return (value != null) ? value.trim() : "";
    }
}
