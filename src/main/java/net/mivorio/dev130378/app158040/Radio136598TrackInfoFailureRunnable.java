package net.mivorio.dev130378.app158040;

import android.widget.Toast;

/**
 * A Runnable to display a Toast when track info could
 * not be found.
 */
final class Radio136598TrackInfoFailureRunnable implements Runnable {

	/**
	 * The activity showing the Toast.
	 */
	final Radio136598 radio;

	/**
	 * Constructor.
	 * @param radio The activity showing the Toast
	 */
	Radio136598TrackInfoFailureRunnable(final Radio136598 radio) {
		this.radio = radio;
	}

	/**
	 * Only dialog 3 is removed. The track info fields and dialog 2 are not touched.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before the Toast is shown so it does not stay on screen.
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
