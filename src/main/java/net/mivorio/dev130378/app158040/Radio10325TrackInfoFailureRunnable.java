/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast (duration 1,
 * Toast.LENGTH_LONG), leaving the track fields unchanged.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio10325TrackInfoFailureRunnable implements Runnable {
    final Radio10325 radio;

    Radio10325TrackInfoFailureRunnable(Radio10325 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
