/*
 * Fills the radio's track-info fields from the item and any metadata received, then swaps dialog 3
 * for dialog 2 and logs the event.
 */
package net.mivorio.dev130378.app158040;

final class Radio5356MetadataListener implements MetadataListener {
	
	final Radio5356 radio;
	final AudioItem item;

	 Radio5356MetadataListener(Radio5356 _radio, AudioItem _item) {
		this.radio = _radio;
		this.item = _item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// Null metadata sets artist, album and year to empty strings, so no values from an earlier
		// track remain.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTrackItem = null;
		this.radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
