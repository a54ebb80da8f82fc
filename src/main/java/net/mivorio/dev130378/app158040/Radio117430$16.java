package net.mivorio.dev130378.app158040;

final class Radio117430$16 implements MetadataCallback {
	final Radio117430 owner;
	final AudioItem val$item;

	Radio117430$16(Radio117430 radio117430X, AudioItem audioitem) {
		owner = radio117430X;
		val$item = audioitem;
	}

	@Override
	public final void onTrackMetadataReady(TrackMetadata trackmetadata) {
		// Closes dialog 3 before showing the track info dialog 2.
		owner.removeDialog(3);
		Radio117430.access$5000(owner);
		owner.trackInfoTitle = val$item.title;
        // With no metadata the fields are blanked rather than left holding the previous track's
        // values.
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
		// This path has no stream metadata, so the Shoutcast field is cleared.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		Radio117430.access$4700(owner);
		owner.showingTrackInfo = true;
		Radio117430.access$5200(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
