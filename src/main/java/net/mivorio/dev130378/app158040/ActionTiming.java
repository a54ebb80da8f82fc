package net.mivorio.dev130378.app158040;

/**
 * When an interstitial helper runs the action that waits on its ad (InterstitialHelperBase's
 * getAdState()).
 */
public final class ActionTiming {

    /**
     * Never instantiated. The values are compared as plain ints, so each must stay distinct.
     */
    private ActionTiming() {
    }

    /** Before the ad is tried. */
    public static final int IMMEDIATE = 0;
    /** As soon as the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is dismissed. */
    public static final int ON_DISMISS = 2;
    /** When the ad is dismissed or fails to show. */
    public static final int ON_FAILURE_OR_DISMISS = 3;
}
