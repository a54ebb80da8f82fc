package net.mivorio.dev130378.app158040;

/**
 * Fallback used when metadata cannot be read. It shows dialog 2 with only the item's title and
 * description, and the other fields empty.
 */
final class Radio5356TrackInfoErrorRunnable implements Runnable {
	
	final Radio5356 radio;
	final AudioItem item;

	 Radio5356TrackInfoErrorRunnable(Radio5356 _radio, AudioItem _item) {
		this.radio = _radio;
		this.item = _item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// The request has failed, so it is dropped, as on the metadata path.
		this.radio.trackInfoTask = null;
		// The pending item is cleared here before the fields are set, whereas
		// Radio5356MetadataListener clears it after setting them.
		this.radio.pendingTrackItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		// This label keeps this fallback apart from the MediaMetadata path.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
