/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * radio activity as the context.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio74161TrackInfoFailureRunnable implements Runnable {
    final Radio74161 radio;

    Radio74161TrackInfoFailureRunnable(Radio74161 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
