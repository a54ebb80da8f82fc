/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio7724TrackInfoFailureRunnable implements Runnable {
    final Radio7724 radio;

    Radio7724TrackInfoFailureRunnable(Radio7724 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
