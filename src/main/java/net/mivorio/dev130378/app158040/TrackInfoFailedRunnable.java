/*
 * Dismisses dialog 3 on the given Radio90133 and shows a long toast saying the track information
 * could not be obtained.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Radio90133 radio;

	TrackInfoFailedRunnable(final Radio90133 radio) {
		this.radio = radio;
	}
    
    //--------------------------------------------------------------
    // Runnable methods
    //--------------------------------------------------------------

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
