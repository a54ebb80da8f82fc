/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {

    final Radio83857 radio;

    TrackInfoToastRunnable(Radio83857 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
