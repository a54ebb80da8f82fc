/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be retrieved.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136600TrackInfoFailureRunnable implements Runnable {

	final Radio136600 radio;
	
	Radio136600TrackInfoFailureRunnable(Radio136600 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
