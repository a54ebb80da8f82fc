/*
 * Passes track info fetched for an AudioItem on to Radio31736. On error codes -1 or -3 it also
 * keeps the raw HTML response.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoPlayerListener implements TrackInfoFetcher.PlayerListener {
	private final Radio31736 radio;
	private final AudioItem item;
	
	TrackInfoPlayerListener(Radio31736 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// Keep the raw response for these error codes.
		switch(error) {
		case -3:
		case -1:
			// Any other error code is ignored here; nothing is shown to the user.
			radio.lastBadTrackInfoHtml = html;
			break;
		}
	}
}
