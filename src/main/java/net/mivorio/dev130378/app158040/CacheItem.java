package net.mivorio.dev130378.app158040;

/**
 * One entry of the audio cache: the remote file it stands for, where its copy is kept, whether
 * that copy is saved, its state and the stored playback position. The screens read the fields
 * on a background thread, so they are volatile.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is shared by every URI that misses, so a write to its fields shows for all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public volatile String source;
    /**
     * Empty until a path is set, never null at first.
     */
    public volatile String path = "";
    public volatile boolean saved;
    public volatile CacheState state = CacheState.NONE;
    public volatile int progress;

    public CacheItem(String source) {
        this.source = source;
    }

    /** The item given for a URI that is not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
