/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

	final class Radio83832TrackInfoFailureRunnable implements Runnable {
		final Radio83832 radio;
		Radio83832TrackInfoFailureRunnable (Radio83832 radio){this.radio = radio;}
		@Override
		public final void run(){
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
