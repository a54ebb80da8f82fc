/*
 * Clears the pending track-info task and item, empties the artist, album, year and shoutcast
 * fields, resets the scroll position, swaps dialog 3 for dialog 2, and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio83831TrackInfoErrorRunnable implements Runnable {
	final Radio83831 radio;
	final AudioItem item;

	Radio83831TrackInfoErrorRunnable(Radio83831 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	// Shows the item's own title and description when no metadata is available.
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// Emptied so that values from a track shown earlier do not remain in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
