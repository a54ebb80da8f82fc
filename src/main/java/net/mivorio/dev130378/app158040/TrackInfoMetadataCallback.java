/*
 * Receives loaded metadata and fills Radio71090's track info fields from it and from the
 * AudioItem, then shows dialog 2 and logs an analytics event. It follows the same steps as
 * TrackInfoErrorRunnable, but uses the metadata values.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoMetadataCallback implements MetadataListener {

	final Radio71090 radio;
	final AudioItem item;
	
	TrackInfoMetadataCallback(Radio71090 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.removeOnHeadsetStateChangeListener();
		// Remember current track info...
		radio.trackInfoTitle = item.title;
		// A null metadata object leaves artist, album and year empty, the same as on the error
		// path.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfoDescription();
		// We got info, show it to the user
		radio.showingTrackInfo = true;
		radio.addOnHeadsetStateChangeListener();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
