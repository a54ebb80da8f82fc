package net.mivorio.dev130378.app158040;

/**
 * A Runnable which shows the track info of an AudioItem
 * without any metadata.
 */
final class Radio136598TrackInfoErrorRunnable implements Runnable {
	
	/**
	 * The activity showing the track info.
	 */
	final Radio136598 radio;
	
	/**
	 * The AudioItem to show track info for.
	 */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * @param radio The activity showing the track info
	 * @param itm AudioItem to show track info for
	 */
	Radio136598TrackInfoErrorRunnable(final Radio136598 radio, final AudioItem itm) {
		super();
		this.radio = radio;
		item = itm;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first, as in the metadata case.
		radio.removeDialog(3);
		// The request has finished even though it failed, so trackInfoTask is cleared.
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// Without metadata, only the item's title and description are shown, and the other fields
		// are cleared.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll is reset so the fallback info is not shown at an old offset.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Dialog 2 is shown only after all track info fields are set.
		radio.showDialog(2);
		// track analytics
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
