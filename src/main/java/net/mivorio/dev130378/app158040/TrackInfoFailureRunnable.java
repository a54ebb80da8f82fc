/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Radio71088 radio;

    TrackInfoFailureRunnable(Radio71088 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
