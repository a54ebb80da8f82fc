package net.mivorio.dev130378.app158040;

/**
 * Fallback used when metadata cannot be read. It shows dialog 2 with only the item's title and
 * description, and the other fields empty.
 */
final class TrackInfoErrorTask implements Runnable {
	
	final Radio5356 radio;
	final AudioItem item;

	 TrackInfoErrorTask(Radio5356 _radio, AudioItem _item) {
		this.radio = _radio;
		this.item = _item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.updateNowPlayingUi();
		// The state is saved here before the fields are set, whereas MetadataCallback saves after
		// setting them.
		this.radio.savePlaylistState();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updatePlaylistAdapter();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
