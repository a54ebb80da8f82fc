/*
 * Passes TrackInfoFetcher player callbacks to Radio90133. Successful track info goes to
 * updateTrackInfo along with the item. On error, the HTML is kept in lastBadHtml for only two
 * error codes.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoPlayerListener
	implements TrackInfoFetcher.PlayerListener {

	final Radio90133 radio;
	final AudioItem item;

	TrackInfoPlayerListener(final Radio90133 radio,
			final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	//--------------------------------------------------------------
	// PlayerListener methods
	//--------------------------------------------------------------

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		Radio90133.updateTrackInfo(radio, item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 store the HTML. Any other code leaves lastBadHtml unchanged.
		switch (error) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
