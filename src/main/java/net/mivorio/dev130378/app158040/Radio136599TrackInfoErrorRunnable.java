/*
 * Shows the track-info dialog with only the track's title and description when getting the track
 * info fails, and logs the failure as an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio136599TrackInfoErrorRunnable implements Runnable {
	final Radio136599 owner;
	final AudioItem track;

	Radio136599TrackInfoErrorRunnable(final Radio136599 p_owner, final AudioItem track) {
		super();

		owner = p_owner;
		this.track = track;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 before dialog 2 is shown below. The artist, album, year and shoutcast
		// fields are emptied, so no values from an earlier track remain.
		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = this.track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.track.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
