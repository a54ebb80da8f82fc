/*
 * Reports a failed track-info lookup on Radio6254 by removing dialog 3 and showing a long toast
 * with the unable_to_get_track_info string.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

    final class Radio6254TrackInfoFailureRunnable implements Runnable {
        final Radio6254 radio;

        Radio6254TrackInfoFailureRunnable(Radio6254 radio) {
            this.radio = radio;
        }

        @Override 
        public final void run() {
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
