package net.mivorio.dev130378.app158040;

/**
 * The state of a screen's playlist service (RadioNNNN_PlaylistManager), kept by name in its
 * shared preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant stops older stored values from matching it.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
