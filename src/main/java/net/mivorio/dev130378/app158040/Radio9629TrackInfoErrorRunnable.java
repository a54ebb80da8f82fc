/*
 * Shows the track-info dialog for an audio item when track info could not be read. It takes the
 * title and description from the item, blanks artist, album, year and shoutcast fields, clears the
 * pending task, and logs an error analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio9629TrackInfoErrorRunnable implements Runnable {
	final Radio9629 radioActivity;
	final AudioItem audioItem;
	Radio9629TrackInfoErrorRunnable(Radio9629 radio, AudioItem item) {
		radioActivity = radio;
		audioItem = item;
	}

	@Override
	public final void run() {
		radioActivity.removeDialog(3);
		radioActivity.trackInfoTask = null;
		radioActivity.trackInfoItem = null;
		radioActivity.trackInfoTitle = audioItem.title;
		radioActivity.trackInfoArtist = "";
		radioActivity.trackInfoAlbum = "";
		radioActivity.trackInfoYear = "";
		radioActivity.trackInfoShoutcast = "";
		radioActivity.trackInfoDescription = audioItem.description;
		// The dialog opens scrolled to its top.
		radioActivity.trackInfoScrollY = 0;
		radioActivity.showingTrackInfo = true;
		radioActivity.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
