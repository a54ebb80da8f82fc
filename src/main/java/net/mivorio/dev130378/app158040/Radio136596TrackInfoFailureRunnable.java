/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched, without opening the track info dialog.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

	final class Radio136596TrackInfoFailureRunnable implements Runnable {

		final Radio136596 radio;

		Radio136596TrackInfoFailureRunnable(Radio136596 inRadio) {
			radio = inRadio;
		}

		@Override
		public final void run() {
			radio.removeDialog(Radio136596.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}// end net.mivorio.dev130378.app158040.Radio136596TrackInfoFailureRunnable
