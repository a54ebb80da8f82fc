/*
 * Shows track info built from the AudioItem alone when no metadata could be read. It clears the
 * other text fields, fills in title and description, then shows dialog 2 and logs the error case
 * to analytics.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoFallbackRunnable implements Runnable {
	private final Radio31736 radio;
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio31736 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Clears the pending fallback before the timeout starts, so this runnable does not run
		// twice for one request.
		radio.cancelTrackInfoFallbackRunnable();
		radio.startTrackInfoTimeoutRunnable();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
