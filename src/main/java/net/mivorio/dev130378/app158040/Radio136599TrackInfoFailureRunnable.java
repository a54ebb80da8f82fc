/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136599TrackInfoFailureRunnable implements Runnable {
	final Radio136599 owner;

	Radio136599TrackInfoFailureRunnable(final Radio136599 p_owner) {
		super();

		owner = p_owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
