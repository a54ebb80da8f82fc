package net.mivorio.dev130378.app158040;

/**
 * The status of a live stream, as its server's status page (7.html) tells it.
 */
final class TrackInfo {

    /**
     * Offline, every count zero, no title; a new TrackInfo with the same values is still a
     * different instance.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is on air. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * Parameter order differs from field order (listeners before online); callers must pass values
     * in this order.
     */
    TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Stored as "" for null, so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The one instance that stands for "no status": callers compare with it by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The title of the song on air; "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
