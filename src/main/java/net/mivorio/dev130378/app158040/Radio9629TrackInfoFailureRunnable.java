/*
 * Removes dialog 3 and shows a long toast when track info could not be obtained, leaving the
 * track-info fields untouched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio9629TrackInfoFailureRunnable implements Runnable {
	final Radio9629 radioActivity;
	Radio9629TrackInfoFailureRunnable(Radio9629 radio) {
		radioActivity = radio;
	}

	@Override
	public final void run() {
		radioActivity.removeDialog(3);
		Toast.makeText(radioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
