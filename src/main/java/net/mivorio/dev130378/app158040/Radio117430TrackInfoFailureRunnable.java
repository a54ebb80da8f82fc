/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable, without opening dialog
 * 2.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio117430TrackInfoFailureRunnable implements Runnable {
	final Radio117430 owner;

	Radio117430TrackInfoFailureRunnable(Radio117430 radio117430X) {
		owner = radio117430X;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
