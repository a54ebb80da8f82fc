/*
 * A Runnable that removes dialog 3 from its Radio136594 owner and shows a long toast saying that
 * the track info could not be fetched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Radio136594 owner;
	TrackInfoFailureTask(Radio136594 owner) {
		this.owner = owner;
	}
	@Override
    public final void run() {
        // hide "Getting Track Info" progress dialog...
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
