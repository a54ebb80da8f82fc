/*
 * Runnable that closes the progress dialog and opens the track info dialog with only the item's
 * title and description; the artist, album, year and Shoutcast fields are blanked.
 */
package net.mivorio.dev130378.app158040;

	final class Radio136596TrackInfoErrorRunnable implements Runnable {

		final AudioItem item;
		final Radio136596 radio;

		Radio136596TrackInfoErrorRunnable(Radio136596 inRadio, AudioItem inItem) {
			radio = inRadio;
			item = inItem;
		}

		@Override
		public final void run() {
			// Clears the pending task and item first so no other track info request stays marked
			// as running.
			radio.removeDialog(Radio136596.DIALOG_GETTING_TRACK_INFO);
			radio.pendingTask = null;
			radio.pendingTrackItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(Radio136596.DIALOG_TRACK_INFO);
			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}

	}// end net.mivorio.dev130378.app158040.Radio136596TrackInfoErrorRunnable
