package net.mivorio.dev130378.app158040;

import android.widget.Toast;

// Shows an error toast when the track info cannot be retrieved
final class Radio7725TrackInfoFailureRunnable implements Runnable {
	final Radio7725 radio;

	Radio7725TrackInfoFailureRunnable(final Radio7725 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so the user sees only the error message.
		radio.removeDialog(3);
		// No task or item field is cleared here, unlike on the two dialog paths.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
