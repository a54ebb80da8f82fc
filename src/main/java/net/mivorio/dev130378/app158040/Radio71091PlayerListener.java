/*
 * Passes playback callbacks for one audio item to the radio screen, forwarding track info to
 * showTrackInfo.
 */
package net.mivorio.dev130378.app158040;

final class Radio71091PlayerListener implements PlaybackListener.PlayerListener {
	final Radio71091 radio;
	final AudioItem item;
	
	Radio71091PlayerListener(Radio71091 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int what) {
		// Only codes -3 and -1 store the HTML; any other code leaves the stored value unchanged.
		switch (what) {
		case -3:
		case -1:
			radio.lastBadTrackInfoHtml = html;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Show the track info
		radio.showTrackInfo(item, trackInfo);
	}
}
