/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio5360TrackInfoFailureRunnable implements Runnable {

    final Radio5360 radio;

    Radio5360TrackInfoFailureRunnable(Radio5360 radio) {
        this.radio = radio;
    }

    // Runnable

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
