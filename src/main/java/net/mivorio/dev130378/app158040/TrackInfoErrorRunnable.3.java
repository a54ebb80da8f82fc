/*
 * Dismisses dialog 3 on the Radio31736 activity and shows a long toast saying that track info
 * could not be fetched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Radio31736 radio;
	
	TrackInfoErrorRunnable(Radio31736 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
