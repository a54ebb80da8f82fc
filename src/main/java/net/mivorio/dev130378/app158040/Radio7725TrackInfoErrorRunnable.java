package net.mivorio.dev130378.app158040;

// Shows the track info dialog without metadata when it could not be read
final class Radio7725TrackInfoErrorRunnable implements Runnable {
	final Radio7725 radio;
	final AudioItem item;

	Radio7725TrackInfoErrorRunnable(final Radio7725 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same dialog flow as the metadata path, but with artist, album and year left blank.
		radio.removeDialog(3);
		// The task reference is cleared, as on the metadata path.
		radio.infoTask = null;
		// Show track info
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The dialog opens scrolled to its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// Logged under a distinct label so failed metadata reads can be counted.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
