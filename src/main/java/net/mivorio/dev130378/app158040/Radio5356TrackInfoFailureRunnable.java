/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio5356TrackInfoFailureRunnable implements Runnable {
	
	final Radio5356 radio;

	Radio5356TrackInfoFailureRunnable(Radio5356 _radio) {
		this.radio = _radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
