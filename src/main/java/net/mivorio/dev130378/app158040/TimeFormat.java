package net.mivorio.dev130378.app158040;

import java.util.Locale;

/**
 * Formats a playback position for the screens' time display.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int positionMs) {
        // Negative positions show as 0:00. Example: 3,725,000 ms is 3725 s, which gives "1:02:05";
        // Locale.US keeps ASCII digits.
        int seconds = Math.max(positionMs, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
