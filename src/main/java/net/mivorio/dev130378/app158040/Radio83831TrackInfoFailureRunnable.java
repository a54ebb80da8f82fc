/*
 * Runnable that removes dialog 3 and shows a long toast, using the radio as its Context, saying
 * that track info could not be obtained.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio83831TrackInfoFailureRunnable implements Runnable {
	final Radio83831 radio;

	Radio83831TrackInfoFailureRunnable(Radio83831 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
