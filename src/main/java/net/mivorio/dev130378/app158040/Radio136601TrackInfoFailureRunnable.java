/*
 * Closes dialog 3 and shows the "unable to get track info" message as a Toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136601TrackInfoFailureRunnable implements Runnable {
    /* Radio136601 */
    final /* synthetic */ Radio136601 _ActivityHost;

    Radio136601TrackInfoFailureRunnable(Radio136601 _ah) {
        this._ActivityHost = _ah;
    }

    @Override
    public final void run() {
        this._ActivityHost.removeDialog(3);
        Toast.makeText(this._ActivityHost, net.mivorio.dev130378.app158040.R.string.unable_to_get_track_info, 1).show();
    }
}
