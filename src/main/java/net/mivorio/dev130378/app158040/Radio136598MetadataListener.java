package net.mivorio.dev130378.app158040;

/**
 * A MetadataListener which shows the track info dialog
 * once the metadata of an audio item has been retrieved.
 */
final class Radio136598MetadataListener implements MetadataListener {
	
	/**
	 * The activity showing the track info.
	 */
	final Radio136598 radio;
	
	/**
	 * The AudioItem that track information was requested
	 * for when this MetadataListener was first set up.
	 */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * @param radio The activity showing the track info
	 * @param m AudioItem that track information was requested for
	 */
	Radio136598MetadataListener(final Radio136598 radio, final AudioItem m) {
		super();
		this.radio = radio;
		item = m;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown with the new track info.
		radio.removeDialog(3);
		// The request this listener serves has answered, so trackInfoTask is cleared.
		radio.trackInfoTask = null;
		// The title and description always come from the item, even when metadata is null.
		radio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll starts at 0 for each newly shown track.
		radio.trackInfoScrollY = 0;
		// showingTrackInfo is set before dialog 2 is shown.
		radio.showingTrackInfo = true;
		// No item is left pending once its info is shown.
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
		// track analytics
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
