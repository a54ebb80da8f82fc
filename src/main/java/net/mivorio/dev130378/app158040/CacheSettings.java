package net.mivorio.dev130378.app158040;

/**
 * The audio cache's build settings.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** A saved item keeps its saved flag while its file exists. */
    static boolean isCacheEnabled() {
        // Fixed to true, so the check always passes.
        return true;
    }

    /** Queued items are downloaded when a screen syncs its list with the cache. */
    static boolean isAutoDownloadEnabled() {
        // Fixed to true, so queued items always download.
        return true;
    }
}
