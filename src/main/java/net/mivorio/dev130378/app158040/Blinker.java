package net.mivorio.dev130378.app158040;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a slow, fixed interval, so a view can blink on and off.
 */
public class Blinker {
    /** The time between two ticks. */
    static final long INTERVAL_MS = 500;

    /**
     * Ticks are posted to the main looper, so tick always runs on the main thread whichever thread
     * calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Each run posts itself again after tick returns, so ticks go on until stop removes
            // the pending one.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts the ticks; a running cycle starts again. */
    public void start() {
        // Dropping any pending run first keeps a single loop alive, so a second start cannot
        // double the rate.
        handler.removeCallbacks(loop);
        // The first tick comes after one interval, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    /** Cancels the pending ticks. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
