/*
 * Removes the waiting dialog (id 3) and shows a long toast instead; no track info fields change
 * and no dialog opens.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio71091TrackInfoFailureRunnable implements java.lang.Runnable {
	final Radio71091 radio;
	
	Radio71091TrackInfoFailureRunnable(Radio71091 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
