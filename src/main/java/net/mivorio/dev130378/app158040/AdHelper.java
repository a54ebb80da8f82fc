package net.mivorio.dev130378.app158040;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ads of the screens. Ads are an outside service that this build does not include: this plain
 * stand-in shows no ad, so an ad layout stays empty.
 */
public final class AdHelper {

    /**
     * Never instantiated, as every member is static. No method here reads its arguments, so a
     * caller may pass any activity, layout or placement, null included.
     */
    private AdHelper() {
    }

    /** Attaches a content ad to the screen's ad layout; no ad is shown, the layout stays empty. */
    public static void showContentAd(Activity activity, LinearLayout adLayout,
            AdConfig.Placement placement, boolean refresh) {
    }

    /** Reloads the shown ads when a screen comes back; there are none. */
    public static void refresh() {
    }

    /** Ad cleanup when a screen stops. */
    public static void onStop(Activity activity) {
    }

    /** An interstitial ad has closed, or none was shown; no ad is shown, so nothing waits on it. */
    public static void onInterstitialFinished() {
    }
}
