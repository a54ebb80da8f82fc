/*
 * Shows the same track-info dialog as a successful lookup, but with only the item's title and
 * description filled in and every other field blank.
 */
package net.mivorio.dev130378.app158040;

final class Radio7723TrackInfoErrorRunnable implements Runnable {
	final Radio7723 outer;
	final AudioItem item;

	Radio7723TrackInfoErrorRunnable(Radio7723 paramRadio7723, AudioItem paramAudioItem) {
		this.outer = paramRadio7723;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackTitleText = this.item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// The event label differs from the metadata path, so the two outcomes can be told apart in
		// analytics.
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
