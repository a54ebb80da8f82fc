package net.mivorio.dev130378.app158040;

/**
 * Ad settings of the app.
 */
public final class AdConfig {

    /**
     * Never instantiated; it only holds the Placement enum.
     */
    private AdConfig() {
    }

    /** Where on a screen an ad goes. */
    public enum Placement {
        CONTENT
    }
}
