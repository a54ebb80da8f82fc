/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * other Radio6253 field untouched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio6253TrackInfoFailureRunnable implements Runnable {
    final Radio6253 radio;

    Radio6253TrackInfoFailureRunnable(Radio6253 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
