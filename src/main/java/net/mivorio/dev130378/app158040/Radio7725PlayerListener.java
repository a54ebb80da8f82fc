/*
 * Forwards track info for a fixed item to Radio7725.showTrackInfo, and stores the message for
 * error codes -3 and -1 in lastBadHtml.
 */
package net.mivorio.dev130378.app158040;

// Receives the resolved track info
final class Radio7725PlayerListener implements PlaybackListener.PlayerListener {
	final Radio7725 radio;
	final AudioItem item;

	Radio7725PlayerListener(final Radio7725 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// Any other code is ignored, and lastBadHtml keeps its earlier value.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = message;
			break;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
}
