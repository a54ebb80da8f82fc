/*
 * When metadata for a track arrives, this listener closes dialog 3, fills the owner's track-info
 * fields from the track and the metadata, shows dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio136599MetadataListener implements MetadataListener {
	final Radio136599 owner;
	final AudioItem track;

	Radio136599MetadataListener(final Radio136599 p_owner, final AudioItem track) {
		super();

		owner = p_owner;
		this.track = track;
	}

	@Override
	public final void onMetadata(final TrackMetadata meta) {
		owner.removeDialog(3);

		// Clears the owner's task reference, since the request has delivered its result.
		owner.trackInfoTask = null;

		owner.trackInfoTitle = this.track.title;

		// A null meta yields empty strings, so the dialog does not show artist, album or year left
		// over from an earlier track.
		if(meta != null) {
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;

		// Resets the scroll position so the dialog opens at the top.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		
		owner.trackInfoItem = null;
		// Called only after every field is set, so the dialog reads complete values.
		owner.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
