/*
 * Shows an interstitial ad around a caller's action and pauses and resumes audio playback around
 * it. Subclasses report an ad state, which is compared with ActionTiming values, and try to show
 * the ad. showAd stores the caller's Runnable and runs it before the ad, after it, or from the
 * dismiss and failure callbacks, depending on that state. pauseIfPlaying asks AudioService to
 * pause and registers a receiver that captures the paused item from the state broadcast;
 * resumeAudioIfPaused sends that item back to play. The audio state is held in static fields, so
 * each pause must be paired with one resume.
 */
package net.mivorio.dev130378.app158040;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.Random;

public abstract class InterstitialHelperBase {
    private static Context appContext;
    private static boolean serviceExists;
    static boolean resumePending;
    /**
     * Set only by the receiver when it sees a Paused broadcast while resumePending is true;
     * resumeAudioIfPaused consumes it and clears it.
     */
    static AudioItem pausedItem;
    private static AudioServiceReceiver stateReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this state-change action is handled, and the STATE extra must hold the name of
            // a PlaybackState constant for valueOf to map it.
            if (intent != null && "net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        // resumePending is cleared here, so only the first Paused broadcast after
                        // a pause request is captured.
                        if (InterstitialHelperBase.resumePending) {
                            pausedItem = (AudioItem) intent.getParcelableExtra("net.mivorio.dev130378.app158040.extra.CURRENT_ITEM");
                            InterstitialHelperBase.resumePending = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    boolean enabled = true;
    private Runnable pendingAction;

    protected abstract int getAdState();

    protected abstract boolean isAdAvailable(Activity activity);

    protected abstract boolean shouldShowAd();

    protected static void pauseIfPlaying(Context context) {
        appContext = context;
        registerStateReceiver(context);
        // The flag is raised before the service is asked to pause, so the receiver is ready to
        // capture the Paused broadcast that follows.
        InterstitialHelperBase.resumePending = true;
        ComponentName serviceName = context.startService(new Intent("net.mivorio.dev130378.app158040.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class));
        // startService returns null when no matching service is found, and that null becomes
        // serviceExists false.
        serviceExists = (serviceName != null);
        new StringBuilder("Audio service exists: ").append(serviceExists);
        // Without a service, the receiver, context and flag are all undone, so a later
        // resumeAudioIfPaused does nothing.
        if (!serviceExists) {
            appContext = null;
            InterstitialHelperBase.resumePending = false;
            unregisterStateReceiver(context);
        }
    }

    protected static void resumeAudioIfPaused() {
        Context context = appContext;
        if (context != null && serviceExists) {
            unregisterStateReceiver(context);
            // A null pausedItem means no Paused broadcast was captured, so nothing is restarted.
            if (pausedItem != null) {
                Intent intent = new Intent("net.mivorio.dev130378.app158040.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                intent.putExtra("net.mivorio.dev130378.app158040.extra.AUDIO_ITEM", pausedItem);
                context.startService(intent);
                pausedItem = null;
            } else {
                InterstitialHelperBase.resumePending = false;
            }
        }
        // appContext is cleared on every path, so a second resume call without a new pause does
        // nothing.
        appContext = null;
    }

    static void saveEventCount(Context context, int eventCount) {
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev130378.app158040.interstitial", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("interstitialAdEventCount", eventCount);
        editor.apply();
    }

    /**
     * nextInt(3) yields 0, 1 or 2, so the count is 2, 3 or 4. For example, 1 gives 3. The count is
     * saved under interstitialAdEventCount before it is returned.
     */
    static int pickEventCount(Context context) {
        Random random = new Random();
        int prob = random.nextInt(3);
        int eventCount = 2 + prob;
        InterstitialHelperBase.saveEventCount(context, eventCount);
        return eventCount;
    }

    /**
     * Clearing the action after it runs keeps it from running twice, because showAd and both
     * callbacks can each reach this method.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Dismissal runs the action only for the two dismiss timings. For other timings, showAd has
     * already run it.
     */
    protected final void onAdDismissed() {
        if ((getAdState() == ActionTiming.ON_DISMISS) || (getAdState() == ActionTiming.ON_FAILURE_OR_DISMISS)) {
            runPendingAction();
        }
        AdHelper.onInterstitialFinished();
    }

    /**
     * Failure runs the action only under ON_FAILURE_OR_DISMISS. Under ON_DISMISS, a failed ad
     * leaves it pending.
     */
    protected final void onAdFailed() {
        if (getAdState() == ActionTiming.ON_FAILURE_OR_DISMISS)
            runPendingAction();
        AdHelper.onInterstitialFinished();
    }

    /**
     * IMMEDIATE runs the action before trying the ad. When tryShowAd returns false, or the timing
     * is AFTER_SHOW, the action runs right after the attempt. Otherwise it waits for onAdDismissed
     * or onAdFailed.
     */
    public final boolean showAd(Activity activity, Runnable runnable) {
        boolean adShown = false;
        pendingAction = runnable;
        if (getAdState() == ActionTiming.IMMEDIATE) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }
        adShown = tryShowAd(activity);
        if (!adShown || (getAdState() == ActionTiming.AFTER_SHOW)) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }
        return adShown;
    }

    protected abstract boolean tryShowAd(Activity activity);

    /**
     * No-op hook that subclasses may override.
     */
    protected void onAdHidden(Activity activity) {
    }

    static void registerStateReceiver(Context context) {
        // The null check keeps a single receiver registered at a time, even if pause is requested
        // repeatedly.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev130378.app158040.broadcast.STATE_CHANGED");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver not registered
            // with this context. The exception is caught, and the field is still cleared.
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }
}
