/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the radio
 * activity as the toast's context.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio71090 radio;

	UnableToGetTrackInfoRunnable(Radio71090 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
