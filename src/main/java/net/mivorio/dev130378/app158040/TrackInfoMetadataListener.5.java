/*
 * Handles metadata read for a local AudioItem: it removes the progress dialog, stops the fallback
 * from firing and fills Radio31736's track-info fields. Title and description always come from the
 * item, while artist, album and year come from the metadata. It then starts the timeout, shows
 * dialog 2 and logs the MediaMetadata path to analytics.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoMetadataListener implements MetadataListener {
	private final Radio31736 radio;
	private final AudioItem item;
	
	TrackInfoMetadataListener(Radio31736 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dismiss the current "getting track info" progress dialog.
		radio.removeDialog(3);
		radio.cancelTrackInfoFallbackRunnable();
		radio.trackInfoTitle = item.title;
		
		// Null metadata still shows the dialog, with blank artist, album and year instead of the
		// fallback path.
		if(trackMetadata != null) {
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
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.startTrackInfoTimeoutRunnable();
		// Show the track info dialog.
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
