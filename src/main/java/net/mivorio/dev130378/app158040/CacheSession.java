package net.mivorio.dev130378.app158040;

/**
 * The audio cache as its users see it: items keyed by the URI of their remote file. Setters add
 * the item when it is not there yet.
 */
public interface CacheSession {

    interface Listener {
        /**
         * fromUri is the key of the item whose state became state.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    boolean hasItem(String fromUri);

    boolean isSaved(String fromUri);

    String getCachePath();

    /**
     * A URI not in the cache gives CacheItem.empty(), the same object for every such URI.
     */
    CacheItem getItem(String fromUri);

    CacheItem.CacheState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    String getItemSource(String fromUri);

    /** The file that the copy of fromUri is downloaded to. */
    String createItemPath(String fromUri);

    void setItemPath(String fromUri, String toPath);

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setItemSaved(String fromUri, boolean saved);

    void setItemProgress(String fromUri, int progress);

    /**
     * Sets progress and state in one call; like the other setters, it adds a missing item.
     */
    void setItem(String fromUri, int progress, CacheItem.CacheState state);

    void setListener(Listener listener);
}
