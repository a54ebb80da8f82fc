/*
 * Fills the outer activity's track-info fields from the item and the received metadata, clears the
 * pending request, closes dialog 3, shows dialog 2 and logs the event.
 */
package net.mivorio.dev130378.app158040;

final class Radio7723MetadataListener implements MetadataListener {
	final Radio7723 outer;
	final AudioItem item;

	Radio7723MetadataListener(Radio7723 paramRadio7723, AudioItem paramAudioItem) {
		this.outer = paramRadio7723;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackTitleText = this.item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (trackMetadata != null) {
			outer.trackArtist = trackMetadata.artist;
			outer.trackAlbum = trackMetadata.album;
			outer.trackYear = trackMetadata.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
