/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, without touching
 * any track fields or the pending task.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio7723TrackInfoFailureRunnable implements Runnable {
	final Radio7723 outer;

	Radio7723TrackInfoFailureRunnable(Radio7723 paramRadio7723) {
		this.outer = paramRadio7723;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
