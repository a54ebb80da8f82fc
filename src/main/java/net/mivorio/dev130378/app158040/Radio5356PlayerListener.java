/*
 * Passes player callbacks to the radio: track info is shown for the item, and some errors keep
 * their HTML.
 */
package net.mivorio.dev130378.app158040;

final class Radio5356PlayerListener implements PlaybackListener.PlayerListener {
	
	final Radio5356 radio;
	final AudioItem item;

	Radio5356PlayerListener(Radio5356 _radio, AudioItem _item) {
		this.radio = _radio;
		this.item = _item;
	}

	@Override
	public final void onError(final String html, final int reason) {
		// Only reasons -3 and -1 store the HTML; any other reason is ignored.
		switch (reason) {
		case -3:
		case -1:
			this.radio.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}
}
