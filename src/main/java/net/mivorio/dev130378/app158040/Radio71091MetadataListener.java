package net.mivorio.dev130378.app158040;

/**
 * Fills the track info fields from one item's metadata and opens dialog 2.
 */
final class Radio71091MetadataListener implements net.mivorio.dev130378.app158040.MetadataListener {
	final Radio71091 radio;
	final AudioItem item;

	Radio71091MetadataListener(Radio71091 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata md) {
		// Dialog 3 is removed before the track info dialog 2 is shown.
		radio.removeDialog(3);
		// The finished task is dropped first, so a cancel of the waiting dialog finds none.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (md != null) {
			radio.trackInfoArtist = md.artist;
			radio.trackInfoAlbum = md.album;
			radio.trackInfoYear = md.year;
		} else {
			// Without metadata, empty strings are used instead of null so the fields display
			// blank.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is blanked since the info comes from the item's metadata.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Each shown track starts scrolled to the top.
		radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
		// The pending item is cleared before showDialog(2), so the fetch is not started again.
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info"
				, "MediaMetadata");
	}
}
